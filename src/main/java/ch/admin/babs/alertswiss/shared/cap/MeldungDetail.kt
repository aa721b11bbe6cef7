/*
 * Holds one message's full content as a data class. It implements java.io.Serializable, so the
 * whole object can be serialized as one unit, provided each nested type is serializable too.
 */
package ch.admin.babs.alertswiss.shared.cap

import java.io.Serializable

/**
 * Lists are typed as concrete ArrayList rather than List, and the three Long times and four
 * Boolean flags default to 0L and false when omitted.
 */
data class MeldungDetail(
    val identifier: String,
    val type: CapType,
    val isEntwarnung: Boolean = false,
    val icon: MeldungIcon,
    val headline: String,
    val area: String,
    val body: String,
    val sender: String,
    val contact: String?,
    val start: Long = 0L,
    val end: Long = 0L,
    val publicationDate: Long = 0L,
    val instruction: ArrayList<MeldungInstruction>,
    val webUrls: ArrayList<MeldungContactWeb>,
    val cantons: ArrayList<Canton>,
    val isSilentAlarm: Boolean = false,
    val isNational: Boolean = false,
    val images: ArrayList<MeldungImage>,
    val usesGoogleTranslationService: Boolean = false,
) : Serializable
