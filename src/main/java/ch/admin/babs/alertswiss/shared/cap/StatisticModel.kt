/*
 * One statistic entry, a type name plus a reference. Here the reference is a Meldung identifier
 * for RECEIVED and a result name for ERROR.
 */
package ch.admin.babs.alertswiss.shared.cap

import java.io.Serializable

data class StatisticModel (
    val statisticType: String,
    val reference: String
)  : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as StatisticModel

        return (statisticType == other.statisticType &&
                reference == other.reference)
    }
}
