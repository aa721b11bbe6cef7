package errors;

/**
 * Thrown by a load that stops because its cancel signal was raised.
 */
public class CoroutineSuspension extends Exception {
    public CoroutineSuspension() {
        super("Load cancelled");
    }
}
