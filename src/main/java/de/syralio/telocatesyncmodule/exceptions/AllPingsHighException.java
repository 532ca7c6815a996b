package de.syralio.telocatesyncmodule.exceptions;

/**
 * This exception signals that all recorded pings are high.
 */
public class AllPingsHighException extends Exception {
    /**
     * Carries no message, so getMessage() returns null.
     */
    public AllPingsHighException() {
    }

    /**
     * The message is handed to Exception and comes back from getMessage().
     */
    public AllPingsHighException(String detailMessage) {
        super(detailMessage);
    }
}
