package de.syralio.assist.io.listener;

/**
 * Told an error of a call.
 */
public interface ExceptionListener {
    void onException(Exception e);
}
