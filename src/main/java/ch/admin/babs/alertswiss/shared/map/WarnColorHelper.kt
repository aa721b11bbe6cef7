/*
 * Supplies fixed "#RRGGBB" colour strings for map display: a full, a washed and a font colour for
 * each CapType, plus a matching trio for the state with no warning. The companion functions are
 * @JvmStatic, so Java code calls them directly on the class. CppProxy wraps a nonzero native
 * handle and registers it with NativeObjectManager.
 */
package ch.admin.babs.alertswiss.shared.map

import ch.admin.babs.alertswiss.shared.cap.CapType
import com.snapchat.djinni.NativeObjectManager
import java.util.concurrent.atomic.AtomicBoolean

public abstract class WarnColorHelper {
  public companion object {
    /** Colours per warning type as "#RRGGBB". */
    @JvmStatic
    public fun colorForWarnTypeHex(type: CapType): String = when (type) {
      CapType.INFORMATION -> "#FFC800"
      CapType.WARNING -> "#F07800"
      CapType.ALARM -> "#E2001A"
      CapType.SYSTEM_TEST -> "#0074C8"
    }

    @JvmStatic
    public fun washedColorForWarnTypeHex(type: CapType): String = when (type) {
      CapType.INFORMATION -> "#FFF4CC"
      CapType.WARNING -> "#FCE4CC"
      CapType.ALARM -> "#F9CCD1"
      CapType.SYSTEM_TEST -> "#CCE3F4"
    }

    /** Darker where the background colour is too light for text on white. */
    @JvmStatic
    public fun fontColorForWarnTypeHex(type: CapType): String = when (type) {
      CapType.INFORMATION -> "#9A7800"
      CapType.WARNING -> "#B85C00"
      // ALARM and SYSTEM_TEST reuse their base colour unchanged; only INFORMATION and WARNING get
      // a darker font shade.
      CapType.ALARM -> "#E2001A"
      CapType.SYSTEM_TEST -> "#0074C8"
    }

    @JvmStatic
    public fun noWarningColorHex(): String = "#6FB23A"

    @JvmStatic
    public fun washedNoWarningColorHex(): String = "#E2F0D8"

    @JvmStatic
    public fun noWarningFontColorHex(): String = "#4A7A24"
  }

  /** Proxy holding a reference to the native implementation. */
  public class CppProxy private constructor(private val nativeRef: Long) : WarnColorHelper() {
    private val destroyed: AtomicBoolean = AtomicBoolean(false)

    init {
      // error() throws IllegalStateException, so a zero handle is never registered.
      if (nativeRef == 0L) error("nativeRef is zero")
      NativeObjectManager.register(this, nativeRef)
    }

    public companion object {
      @JvmStatic
      public external fun nativeDestroy(nativeRef: Long)
    }
  }
}
