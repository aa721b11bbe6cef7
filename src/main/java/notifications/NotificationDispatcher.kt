package notifications

import android.content.Context
import ch.admin.babs.alertswiss.model.PushTestResultRequest.TestResult
import ch.admin.babs.alertswiss.shared.cap.CapUpdateResultType
import ch.admin.babs.alertswiss.shared.cap.PushTestResult

/**
 * Decides on an incoming test push: the server learns the outcome, a waiting push-test screen
 * (viewmodel.NotificationDispatcher) ends its try, and only a verified push is shown.
 */
object NotificationDispatcher {

    @JvmStatic
    fun shouldNotify(context: Context, result: PushTestResult): Boolean {
        val verified = result.result == CapUpdateResultType.OKAY
        result.pushTest?.let {
            viewmodel.NotificationDispatcher.reportResult(
                it.pushTestId,
                if (verified) TestResult.OK
                else if (result.result == CapUpdateResultType.VERIFY_ERROR) TestResult.SIGNATURE_ERROR
                else TestResult.ERROR,
            )
        }
        viewmodel.NotificationDispatcher.onTestPushReceived(result)
        return verified
    }
}
