/*
 * Carries a failed service request's HTTP status along with the message and cause. The
 * one-argument constructor sets status 0 and no cause.
 */
package oracle.cloud.mobile.exception;

/**
 * Thrown when a request to a service fails, with the HTTP status of the answer; 0 when no
 * answer was had.
 */
public class ServiceProxyException extends Exception {

    private final int statusCode;

    public ServiceProxyException(String message) {
        this(0, message, null);
    }

    public ServiceProxyException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    /**
     * Returns the HTTP status of the service's answer, or 0.
     */
    public int getStatusCode() {
        return this.statusCode;
    }
}
