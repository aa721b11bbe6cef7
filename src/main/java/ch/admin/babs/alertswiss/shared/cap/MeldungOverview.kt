package ch.admin.babs.alertswiss.shared.cap

import java.io.Serializable
import java.util.ArrayList

/**
 *  Overview model of a Meldung
 */
data class MeldungOverview(
    val identifier: String,
    val headline: String,
    val type: CapType,
    val isEntwarnung: Boolean = false,
    val icon: MeldungIcon,
    val isMinorUpdate: Boolean = false,
    val lastReferencedIdentifier: String?, // link to previous messages identifier
    val publicationDate: Long = 0,
    val cantons: ArrayList<Canton>
): Serializable
