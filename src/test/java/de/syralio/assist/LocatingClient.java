package de.syralio.assist;

import android.os.Looper;

import de.syralio.assist.data.Position;
import de.syralio.assist.data.ReceiverSet;
import de.syralio.assist.io.ServiceListeners.TelolibCallback;
import de.syralio.assist.io.ServiceListeners.TelolibMessage;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * A client app's callback that keeps what it is told, and the host's main loop that delivers it.
 */
public class LocatingClient implements TelolibCallback {
    public final List<Position> positions = new CopyOnWriteArrayList<>();
    public final List<TelolibMessage> messages = new CopyOnWriteArrayList<>();
    public final List<ReceiverSet> receivers = new CopyOnWriteArrayList<>();
    public volatile int started, stopped;

    @Override
    public void onDevicePosition(Position position) {
        positions.add(position);
    }

    @Override
    public void onMessage(TelolibMessage message) {
        messages.add(message);
    }

    @Override
    public void onPositionServiceStarted() {
        started++;
    }

    @Override
    public void onPositionServiceStopped() {
        stopped++;
    }

    @Override
    public void onReceiverDetails(ReceiverSet receivers) {
        this.receivers.add(receivers);
    }

    /** The stand-in server's data file of the tests. */
    public static org.json.JSONObject hall() throws Exception {
        return new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("src/test/resources/standin/hall.json")), java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The first message of the type and code, or null. */
    public TelolibMessage message(TelolibMessage.MessageType type, int code) {
        for (TelolibMessage message : messages) {
            if (message != null && message.getMessageType() == type && message.getMessageCode() == code) {
                return message;
            }
        }
        return null;
    }

    /** Runs the main loop until the condition holds, for at most the given seconds. */
    public static boolean await(double seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }
}
