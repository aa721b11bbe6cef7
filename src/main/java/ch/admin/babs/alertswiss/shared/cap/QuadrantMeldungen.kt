/*
 * Wraps a list of MeldungPushModel. Equality and hash depend only on the list, so wrappers match
 * when they hold equal elements in the same order.
 */
package ch.admin.babs.alertswiss.shared.cap

import java.io.Serializable
import java.util.ArrayList

data class QuadrantMeldungen (
    val meldungen: ArrayList<MeldungPushModel>
)  : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as QuadrantMeldungen

        return meldungen == other.meldungen
    }

    override fun hashCode(): Int {
        return meldungen.hashCode()
    }
}
