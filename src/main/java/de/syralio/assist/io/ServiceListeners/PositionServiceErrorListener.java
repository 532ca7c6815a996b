package de.syralio.assist.io.ServiceListeners;

import android.os.Message;

/**
 * Told each error message of the service.
 */
public interface PositionServiceErrorListener {
    void onPositionServiceError(Message error);
}
