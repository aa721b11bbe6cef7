/*
 * A batch of StatisticModel entries, which can be empty, as after deleteOrClickedPushMessage.
 * Equality and hash depend only on the ordered list.
 */
package ch.admin.babs.alertswiss.shared.cap

import java.io.Serializable
import java.util.ArrayList

data class StatisticsRequest (
    val statistics: ArrayList<StatisticModel>
)  : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as StatisticsRequest

        return statistics == other.statistics
    }

    override fun hashCode(): Int {
        return statistics.hashCode()
    }
}
