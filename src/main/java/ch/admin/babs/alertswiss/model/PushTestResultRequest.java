/*
 * Pairs the outcome of a push test, one of four TestResult values, with that test's id. Both
 * fields are final and package-private, with no getters.
 */
package ch.admin.babs.alertswiss.model;

public class PushTestResultRequest {

    public PushTestResultRequest(TestResult result, String pushTestId) {
        this.result = result;
        this.pushTestId = pushTestId;
    }

    final TestResult result;
    final String pushTestId;

    public enum TestResult {
        OK,
        TIMEOUT,
        SIGNATURE_ERROR,
        ERROR
    }
}
