/*
 * Pairs a CapUpdateResultType with the cancel model. From PushManagerImpl the model is non-null
 * exactly when the result is OKAY.
 */
package ch.admin.babs.alertswiss.shared.cap

import java.io.Serializable

data class PushCancelResult (
    val result: CapUpdateResultType,
    val cancel: CancelPushModel?
)  : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PushCancelResult

        return (result == other.result &&
                cancel == other.cancel)
    }
}
