/*
 * Serializable heartbeat check outcome: result type and an optional timestamp.
 */
package ch.admin.babs.alertswiss.shared.cap

import java.io.Serializable

data class HeartbeatResult(
        val result: CapUpdateResultType,
        val timestamp: Long?
) : Serializable
