/*
 * Serializable update outcome: result type, optional statistics to post, and an optional push.
 */
package ch.admin.babs.alertswiss.shared.cap

import java.io.Serializable

data class CapUpdateResult(
        val result: CapUpdateResultType,
        val statisticsToPost: StatisticsRequest?,
        val pushMeldung: MeldungPushModel?
) : Serializable
