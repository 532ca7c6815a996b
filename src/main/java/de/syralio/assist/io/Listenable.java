package de.syralio.assist.io;

/**
 * Something whose results go to the handlers added to it.
 */
public interface Listenable<R> {
    void addListener(ResultHandler<R> listener);

    void removeListener(ResultHandler<R> listener);

    void notifyListeners(R result);
}
