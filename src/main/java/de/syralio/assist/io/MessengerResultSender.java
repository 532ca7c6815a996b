/*
 * Forwards RPC outcomes for one ResponseKind to a Messenger as Android Message objects. onResult
 * sends whatever createMessage builds, and onError sends a separate message with the error text in
 * a Bundle. Until setMessenger supplies a target, both callbacks do nothing.
 */
package de.syralio.assist.io;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import de.syralio.assist.LocatingService;

import org.jalnenex.json.JsonRpcException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MessengerResultSender<Result> implements ResultHandler<Result> {
    
    private static final String logTag = "a";
    
    private final LocatingService.ResponseKind service;
    private Messenger messenger;
    
    public MessengerResultSender(@NotNull LocatingService.ResponseKind service) {
        this.service = service;
    }
    
    /**
     * A RemoteException from send is logged and dropped, so callers never see a send failure.
     */
    private void sendMessage(@NotNull Message msg) {
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e(logTag, "Failed to send result", e);
        }
    }
    
    /**
     * The base version does not read result. It sets only what, plus the kind's ordinal in arg1 so
     * the receiver can tell kinds apart, and subclasses can override it to attach the result.
     */
    @NotNull
    protected Message createMessage(@Nullable Result result) {
        Message msg = Message.obtain();
        msg.what = 9148;
        msg.arg1 = service.ordinal();
        return msg;
    }
    
    
    @NotNull
    protected LocatingService.ResponseKind getResponseKind() {
        return service;
    }
    
    /**
     * Passing null turns sending off.
     */
    public void setMessenger(@Nullable Messenger messenger) {
        this.messenger = messenger;
    }
    
    /**
     * Unlike a result message, arg1 here is -1 instead of a kind's ordinal.
     */
    @Override
    public void onError(JsonRpcException error) {    
        if (messenger != null) {
            Message msg = Message.obtain();
            msg.what = 3275;
            msg.arg1 = -1;
            Bundle b = new Bundle();
            msg.setData(b);
            // If the error has no cause, the message is sent with its text alone.
            try {
                b.putString("msg", error.getMessage());
                // The cause lookups run after msg is stored, so msg is set even when they fail.
                b.putString("cause", error.getCause().getMessage());
                b.putString("name", error.getCause().getClass().getSimpleName());
            } catch (NullPointerException e) {}
            sendMessage(msg);
        }
    }
    
    @Override
    public void onResult(@Nullable Result result) {
        if (messenger != null) {
            sendMessage(createMessage(result));
        }
    }
    
}
