/*
 * Binds to LocatingService and carries requests to it as Messages, one action index per message.
 * The constructor installs static listeners on LocatingService that forward slot IDs, messages and
 * device contexts to the callback, so the most recently created connection receives them. Requests
 * made before onServiceConnected wait in delayedMessages and are sent in order once the service
 * Messenger arrives; the callback then learns whether all of them went through.
 * onServiceDisconnected drops the messenger, clears both flags and discards any queued requests.
 */
package de.syralio.assist;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import de.syralio.assist.data.Belief;
import de.syralio.assist.io.ServiceListeners.AllDevicesContextListener;
import de.syralio.assist.io.ServiceListeners.MessageListener;
import de.syralio.assist.io.ServiceListeners.SlotIdListener;
import de.syralio.assist.io.ServiceListeners.TelolibMessage;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class LocatingServiceConnection implements ServiceConnection {
    private static final String LOGGING_TAG
            = "LocatingServiceConnection";
    private final LocatingService.Callback callback;
    private Context context;
    private final List<Message> delayedMessages;
    private boolean isBound;
    private boolean isStarted;
    private final Intent serviceIntent;
    private Messenger serviceRequestMessenger;
    private LocatingService.CallbackHandler serviceOutputHandler;

    public LocatingServiceConnection(@NotNull Context context, @NotNull LocatingService.Callback callback) {
        this.context = context;
        this.callback = callback;
        // Every request carries a replyTo messenger created from this handler, so the service's
        // answers reach the callback.
        this.serviceOutputHandler = new LocatingService.CallbackHandler(callback);
        this.serviceIntent = new Intent(context, LocatingService.class);
        LocatingService.slotIdCallback = new SlotIdListener() {
            @Override
            public void onSlotID(int id) {
                callback.onSlotID(id);
            }
        };
        LocatingService.messageCallback = new MessageListener() {
            @Override
            public void onNewMessage(TelolibMessage msg) {
                callback.onMessage(msg);
                // On a lost internet connection a PING_ONLY request goes out; it is queued if the
                // service is not bound yet.
                if (msg != null && msg.getMessageType() == TelolibMessage.MessageType.LOST_INTERNET_CONNECTION) {
                    LocatingServiceConnection.this.sendMessage(LocatingService.Action.PING_ONLY);
                }
            }
        };
        LocatingService.allDevicesContextListener = new AllDevicesContextListener() {
            @Override
            public void onAllDevicesContext(Map<String, Belief> devices) {
                callback.onAllDeviceContext(devices);
            }
        };
        // Filled by sendRequest while serviceRequestMessenger is null and emptied by
        // onServiceConnected or onServiceDisconnected.
        this.delayedMessages = new ArrayList<>(5);
    }

    public LocatingServiceConnection(Context context, @NotNull ServiceListener listener) {
        this(context, listener.getCallback());
    }

    /**
     * Returns false when there is no messenger yet or when send throws RemoteException, which is
     * logged; the message is not put back in the queue.
     */
    private boolean sendMessage(Message msg) {
        if (this.serviceRequestMessenger != null) {
            try {
                this.serviceRequestMessenger.send(msg);
                return true;
            } catch (RemoteException e) {
                Log.e(LOGGING_TAG, "Failed to message LocatingService.", e);
            }
        }
        return false;
    }

    // Messages built before the service is bound are queued and sent on connection.
    void sendRequest(@NotNull LocatingService.Action action, @Nullable String extraKey, @Nullable Parcelable extraValue) {
        Message msg = Message.obtain();
        // what carries a fixed value computed from a string, and arg1 carries the action's index.
        msg.what = "syralio".hashCode();
        msg.arg1 = LocatingService.Action.toIndex(action);
        msg.replyTo = this.serviceOutputHandler.createMessenger();
        // A Bundle is attached only for a non-null value, so plain actions travel without data.
        if (extraValue != null) {
            Bundle bdl = new Bundle();
            bdl.putParcelable(extraKey, extraValue);
            msg.setData(bdl);
        }
        if (this.serviceRequestMessenger != null) {
            sendMessage(msg);
        } else {
            this.delayedMessages.add(msg);
        }
    }

    public void isBound(boolean isBound) {
        this.isBound = isBound;
    }

    public boolean isBound() {
        return this.isBound;
    }

    public void isStarted(boolean isStarted) {
        this.isStarted = isStarted;
    }

    public boolean isStarted() {
        return this.isStarted;
    }

    private void init() {
    }

    @Override
    @DebugLog
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.serviceRequestMessenger = new Messenger(service);
        this.isBound = true;
        // NOP goes out first, ahead of the queued requests, and its result does not count toward
        // allSent.
        sendMessage(LocatingService.Action.NOP);
        boolean allSent = true;
        Message lastMsg = null;
        Iterator it = this.delayedMessages.listIterator();
        while (it.hasNext()) {
            lastMsg = (Message) it.next();
            // &= lets the loop keep going after a failure, so every queued message is tried and
            // removed; failed ones are dropped.
            allSent &= sendMessage(lastMsg);
            it.remove();
        }
        // An empty queue leaves allSent true, so a bind with nothing pending still reports the
        // service as started.
        if (allSent) {
            this.callback.onPositionServiceStarted();
            isStarted(true);
            return;
        }
        // lastMsg is the last queued message, which may not be the one that failed.
        this.callback.onPositionServiceError(lastMsg);
    }

    @Override
    @DebugLog
    public void onServiceDisconnected(ComponentName name) {
        this.isBound = false;
        this.isStarted = false;
        this.serviceRequestMessenger = null;
        this.callback.onPositionServiceStopped();
        // Pending requests are discarded, not sent on a later connection.
        this.delayedMessages.clear();
    }

    public void sendMessage(@NotNull LocatingService.Action action) {
        sendRequest(action, null, null);
    }
}
