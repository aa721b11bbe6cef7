package ch.admin.babs.alertswiss.shared.cap

import com.snapchat.djinni.NativeObjectManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Both conversions are reached only through the static companion functions.
 */
abstract class PushContentHelper {
    companion object {
        /** The push's own fields as a detail: headline = title, area = event location, body = event. */
        @JvmStatic
        fun meldungDetailFromPushModel(pushModel: MeldungPushModel): MeldungDetail = MeldungDetail(
            identifier = pushModel.identifier,
            type = capType(pushModel.type),
            isEntwarnung = pushModel.isEntwarnung,
            icon = icon(pushModel),
            headline = pushModel.title,
            area = pushModel.eventLocation,
            body = pushModel.event,
            sender = pushModel.sender,
            contact = pushModel.contact,
            start = pushModel.onset,
            end = pushModel.expires ?: 0L,
            publicationDate = pushModel.sent,
            instruction = ArrayList(pushModel.behavior.map { MeldungInstruction(null, it) }),
            webUrls = ArrayList(),
            cantons = ArrayList(pushModel.cantons.map { Canton(it, it) }),
            isSilentAlarm = pushModel.isSilentAlarm,
            isNational = pushModel.national,
            images = pushModel.images ?: ArrayList()
        )

        /** Notification text: the title, the behaviour lines (null when there are none) and the icon. */
        @JvmStatic
        fun pushContentFromPushModel(pushModel: MeldungPushModel): PushContent = PushContent(
            pushModel.title,
            if (pushModel.behavior.isEmpty()) null else pushModel.behavior.joinToString("\n"),
            icon(pushModel)
        )

        private fun capType(type: Int): CapType = when (type) {
            2 -> CapType.ALARM
            1 -> CapType.WARNING
            3 -> CapType.SYSTEM_TEST
            else -> CapType.INFORMATION
        }

        /** As for CAP alerts: `<code>_<iconType>`, with `<code>_generic` as fallback (code `en` for an all-clear). */
        private fun icon(pushModel: MeldungPushModel): MeldungIcon {
            val code = if (pushModel.isEntwarnung) "en" else CapManagerImpl.ICON_CODES.getValue(capType(pushModel.type))
            return MeldungIcon(pushModel.iconType?.let { "${code}_$it" } ?: "${code}_generic", "${code}_generic")
        }

    }

    // Wraps an object that lives in native code; released through NativeObjectManager.
    class CppProxy private constructor(private val nativeRef: Long) : PushContentHelper() {
        private val destroyed = AtomicBoolean(false)
        init {
            // A zero reference means there is no native object, so it is rejected before it can be
            // registered.
            if (nativeRef == 0L) throw IllegalStateException("nativeRef is zero")
            NativeObjectManager.register(this, nativeRef)
        }

        companion object {
            @JvmStatic
            external fun nativeDestroy(nativeRef: Long)
        }
    }
}
