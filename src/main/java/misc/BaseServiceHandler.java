/*
 * Holds only the listener type that service handlers report to: onResultReady on success and
 * onFailure otherwise.
 */
package misc;

public class BaseServiceHandler {

    /**
     * Receives the unwrapped response, the HTTP status and the server's own result code.
     */
    public static abstract class OnResultReadyListener<T> {
        public abstract void onResultReady(T result, int code, int resultCode);

        /**
         * Returning true lets the handler show its error alert.
         */
        public boolean onFailure(String error, String reason, int code) {
            // Override and return false to handle a failure without the alert, as the test's Rec
            // does with alert = false.
            return true;
        }
    }
}
