package de.syralio.assist;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Log;

import de.syralio.assist.data.Belief;
import de.syralio.assist.data.ChirpParams;
import de.syralio.assist.data.DeviceContext;
import de.syralio.assist.data.Login;
import de.syralio.assist.data.Ping;
import de.syralio.assist.data.Position;
import de.syralio.assist.data.ReceiverSet;
import de.syralio.assist.io.MessengerResultSender;
import de.syralio.assist.io.ServiceListeners.AllDevicesContextListener;
import de.syralio.assist.io.ServiceListeners.ConfigurationDetailsListener;
import de.syralio.assist.io.ServiceListeners.MessageListener;
import de.syralio.assist.io.ServiceListeners.ShutdownListener;
import de.syralio.assist.io.ServiceListeners.SlotIdListener;
import de.syralio.assist.io.ServiceListeners.TelolibMessage;
import de.syralio.assist.io.ServiceListeners.TelolibMessage.MessageType;
import de.syralio.assist.io.ServiceListeners.TelolibMessageImpl;
import de.syralio.assist.io.listener.DeviceContextReplyListener;
import de.syralio.assist.io.listener.ExceptionListener;
import de.syralio.assist.io.listener.ExtensionListener;
import de.syralio.assist.io.listener.LoginListener;
import de.syralio.assist.io.listener.MuteListener;
import de.syralio.assist.io.listener.PingListener;
import de.syralio.assist.io.listener.StatusListener;
import de.syralio.assist.io.audio.AudioListener;
import de.syralio.assist.io.audio.AudioProcessor;
import de.syralio.assist.io.audio.ChirpManager;
import de.syralio.assist.io.net.rpc.AllContextsRpc;
import de.syralio.assist.io.net.rpc.BluetoothSupplier;
import de.syralio.assist.io.net.rpc.DeviceContextRpc;
import de.syralio.assist.io.net.rpc.ExtensionSupplier;
import de.syralio.assist.io.net.rpc.LoginRpc;
import de.syralio.assist.io.net.rpc.LogoutRpc;
import de.syralio.assist.io.net.rpc.Params;
import de.syralio.assist.io.net.rpc.ParamsRpc;
import de.syralio.assist.io.net.rpc.PingRpc;
import de.syralio.assist.io.net.rpc.ReceiversRpc;
import de.syralio.assist.io.net.rpc.TypedListener;
import de.syralio.assist.io.net.rpc.result.ReceiverImpl;
import de.syralio.assist.io.utils.LosListener;
import de.syralio.assist.io.utils.PingScheduler;
import de.syralio.assist.utils.BleScanner;
import de.syralio.assist.utils.SyralioLogger;

import hugo.weaving.DebugLog;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Background service that logs in to the locating server and runs the device context, receiver,
 * extension and bluetooth suppliers. It is controlled through {@link Action} messages.
 */
public class LocatingService extends Service {

    private static final String LOG_TAG = "LocatingService";
    /**
     * Poll intervals of this many milliseconds or fewer keep startSuppliers from scheduling the
     * device context poll at all: an interval of 50 skips it, 51 starts it.
     */
    private static final long POLL_INTERVAL_LIMIT = 50;

    /**
     * Static, so it is shared by every instance of the service in the process; stopSuppliers sets
     * it to null and start rebuilds it through buildDeviceContextSupplier whenever it is null.
     */
    private static DeviceContextRpc deviceContextSupplier;
    /**
     * Sends device context results, tagged CONTEXT, through the client's messenger; stopSuppliers
     * detaches it from the supplier before stopping that supplier.
     */
    private final MessengerResultSender<DeviceContext> deviceContextSupplierListener =
        new TypedListener<>(ResponseKind.CONTEXT);

    /**
     * Replaced on every getReceiverDetails call and set to null by stopSuppliers; startSuppliers
     * and updateCookie call getReceiverDetails when it is null before setting the cookie.
     */
    ReceiversRpc receiverSupplier;
    private final MessengerResultSender<ReceiverSet> receiverLocationSupplierListener =
        new TypedListener<>(ResponseKind.RECEIVER);

    /**
     * Sends the configuration wrapped with Parceler, which CallbackHandler unwraps under the same
     * key after setting the class loader.
     */
    private final MessengerResultSender<Configuration> configurationListener =
        new MessengerResultSender<Configuration>(ResponseKind.CONFIGURATION) {
            @NotNull
            @Override
            protected Message createMessage(@Nullable final Configuration result) {
                final Bundle bundle = new Bundle(1);
                final Message msg = super.createMessage(result);
                // The key is the enum name, CONFIGURATION, which is exactly the key
                // CallbackHandler reads back.
                bundle.putParcelable(getResponseKind().name(), Parcels.wrap(result));
                msg.setData(bundle);
                return msg;
            }
        };

    private final MessengerResultSender<Integer> slotListener =
        new MessengerResultSender<Integer>(ResponseKind.SLOT) {
            @NotNull
            @Override
            protected Message createMessage(@Nullable final Integer result) {
                // The base message is built first; arg2 then carries the slot number, which
                // unboxes the Integer, so a null result would throw NullPointerException.
                // GET_SLOT_ID passes senderID, an int, so it never does from there.
                final Message msg = super.createMessage(result);
                // CallbackHandler reads SLOT replies from arg2.
                msg.arg2 = result;
                return msg;
            }
        };

    /**
     * Created once by getAllContext and reused for each request; restart(Message) sets it to null
     * so a new configuration gets a freshly built supplier.
     */
    AllContextsRpc contextSupplier;
    private PingRpc pingSupplier;
    /**
     * Written in onCreate and read by onBind and onStartCommand; volatile makes the written
     * handler visible to any thread that reads it.
     */
    private volatile ServiceHandler mServiceHandler;
    /**
     * Current server configuration; replaced by start(Message), given a new cookie by each
     * successful login, and replaced by a placeholder in callExtension when it or its cookie is
     * null.
     */
    private Configuration configuration;
    /**
     * Last successful login result; updateConfiguration, sendInfo and startSuppliers read it, and
     * it stays null until the first login.
     */
    private Login login;
    /**
     * Pool of 10 threads used for every RPC and for delivering messages; shut down by stop and
     * restartsExecutorService and replaced by initExecutorService.
     */
    private ScheduledExecutorService executorService;
    /**
     * Built on the first successful login; destroyAudioManager and a forced login drop it, so the
     * next login builds a new one.
     */
    private ChirpManager audioManager = null;
    /**
     * Login RPC run repeatedly through loginFuture; startSuppliers destroys it once a session
     * starts, so the next invokeNewLogin or start builds a new one.
     */
    private LoginRpc deviceLoginSupplier;
    /**
     * Handle to the fixed-rate login loop; start cancels it with interruption, while a forced
     * login's success and each new invokeNewLogin cancel it without interruption.
     */
    private ScheduledFuture<?> loginFuture = null;
    /**
     * Period in milliseconds of the receiver poll that startSuppliers schedules.
     */
    private int REICEIVER_POLL_INTERVALL = 10000;
    /**
     * Period in milliseconds of the login loop, and also the delay before a failed params request
     * is asked again.
     */
    private int LOGIN_POLL_INTERVALL = 5000;
    /**
     * Slot id sent with every RPC; starts at 1 and takes the slot id from each login or ping
     * unless USE_ID_ONE is set, in which case it stays 1.
     */
    private int senderID = 1;
    private boolean loginCallPending = false;
    /**
     * Only destroyLoginSupplier locks on this object.
     */
    private Object lockObject = new Object();
    /**
     * Built lazily by callExtension; stopExtensionCalls stops it and sets it to null, which also
     * ends the retry chain in its failure callback.
     */
    private ExtensionSupplier extensionSupplier;
    /**
     * Guard against starting a second login loop; set in invokeNewLogin and cleared by a
     * successful login, by stopExtensionCalls and by start.
     */
    private boolean isLoginPending = false;
    /**
     * Lock for the isLoginPending check-and-set in invokeNewLogin and for clearing it in the login
     * listener; restart also holds it around start.
     */
    private Object syncObject = new Object();
    /**
     * A new instance is made by each start; in this class only pause starts it, while resume,
     * start and stop stop it.
     */
    private PingScheduler cookieRefresher = null;
    /**
     * Becomes true only when startSuppliers reaches its end and false in stopSuppliers; the
     * cookie-check failure paths log in again only while it is false.
     */
    private boolean isRunning = false;
    private AudioProcessor chisrper;
    /**
     * Created by startBleDiscovery and set to null by stopSuppliers after its scan is stopped.
     */
    BleScanner bleScanner;
    boolean restartRequested = false;

    /**
     * Fixed-rate device context poll; pause cancels it without interruption, stopSuppliers with
     * interruption, and resume schedules a new one once it is cancelled or done.
     */
    private ScheduledFuture<?> devicePositionFuture;
    /**
     * Receiver poll; stopReceiverCalls cancels it, which also happens as soon as the receivers RPC
     * reports receivers.
     */
    private ScheduledFuture<?> receiverPositionFuture;
    /**
     * Status last passed to processStatus; -1 is never a status handled there, so the first status
     * of any value is acted on.
     */
    int lastStatus = -1;
    /**
     * Static and read by CallbackHandler, which treats a gap longer than this many milliseconds
     * since the last context reply as lost connection; each login sets it from the server's
     * timeout.
     */
    private static long TIMEOUT = 30000;
    /**
     * Exists only when LOG_ENABLED was set at onCreate; every use checks it for null.
     */
    private SyralioLogger syralioLogger;
    /**
     * Failures counted by handleLoginError; reset to 0 only when the limit is passed.
     */
    private int loginFailureCounter = 0;
    private int SERVER_CONNECTION_ATTEMPTS = 10;
    /**
     * Created on the first batch of BLE averages with the configuration of that moment.
     */
    BluetoothSupplier bluetoothSupplier;

    private ExceptionListener exceptionListener;

    /**
     * Set by each login so the next BLE batch first hands the updated configuration, carrying the
     * new cookie, to bluetoothSupplier.
     */
    private boolean ConfigurationChanged = false;

    /**
     * Static target for a listener which will receive all available environment data from the server.
     */
    public static AllDevicesContextListener allDevicesContextListener;

    /**
     * Static target told the configuration after each successful login; checked for null before
     * use.
     */
    public static ConfigurationDetailsListener configurationCallback;

    /**
     * Static target for slot ids; the login listener checks it for null, but the ping listeners
     * call it directly, so a ping reply needs it set.
     */
    public static SlotIdListener slotIdCallback;

    /**
     * Static target for all messages of the service
     */
    public static MessageListener messageCallback;

    /**
     * Listener for the shutdown state of the service
     */
    public static ShutdownListener shutdownListener;

    /**
     * Schedules the extension RPC on the pool to run at once, building it first if needed.
     * Extensions go to messageCallback as EXTENSION messages with code 0 unless IS_DEBUG is set,
     * in which case nothing is sent; a failure reschedules the same supplier after 500 ms.
     */
    private void callExtension() {
        // Without a configuration or cookie a placeholder configuration with a fixed cookie is
        // stored, so the supplier can still be built; it replaces the field for every later caller
        // too.
        if (configuration == null || configuration.getCookie() == null) {
            Log.v("callExtension", "Configuration or cookie == null " + configuration + " "
                +"");
            configuration = new Configuration("http://");
            configuration.setCookie("EMPTYCOOKIE2");
        }
        if (extensionSupplier == null) {
            extensionSupplier =
                new ExtensionSupplier(configuration, senderID, new ExtensionListener() {
                    @Override
                    public void onFailure() {

                        // Retries only while both the supplier and the pool exist, so once
                        // stopExtensionCalls sets the supplier to null the retry chain stops.
                        if (extensionSupplier != null && executorService != null) {
                            executorService.schedule(extensionSupplier, 500, TimeUnit.MILLISECONDS);
                        }
                    }

                    @Override
                    public void onExtensions(JSONObject json) {
                        if (!LocatingServiceSettings.getInstance().IS_DEBUG) {
                            sendMessage(new TelolibMessageImpl()
                                .setMessage(json)
                                .setType(TelolibMessage.MessageType.EXTENSION)
                                .setCode(0)
                            );
                        } else {
                            json = new JSONObject();
                        }
                    }
                }, getApplicationContext()).setParams("installation");
        }
        // A pool that is already shut down throws RejectedExecutionException here; it is dropped,
        // so no extension call is made then.
        try {
            if (extensionSupplier != null && executorService != null) {
                executorService.schedule(extensionSupplier, 00, TimeUnit.MILLISECONDS);
            }
        } catch (RejectedExecutionException e) {
        }
    }


    private void callPing() {
        PingRpc ping =
            new PingRpc(configuration, senderID, configuration.getCookie(), getApplicationContext());
        ping.setPingListener(new PingListener() {
            @Override
            public void onPing(final Ping ping) {
                slotIdCallback.onSlotID(ping.getSlotId());
                sendMessage(MessageType.DEVICE_SLOT_ID, ping.getSlotId());
            }

            @Override
            public void onError(final Exception e) {
            }
        });
        executorService.schedule(ping, 00, TimeUnit.MILLISECONDS);
    }

    /**
     * Used by PING_ONLY: pings with the current cookie now and then every 5000 ms; status 2
     * restarts the whole service, status 1 goes to processStatus and other statuses are ignored.
     */
    private void callPingAtFixedRate() {
        PingRpc ping =
            new PingRpc(configuration, senderID, configuration.getCookie(), getApplicationContext());
        ping.setStatusListener(new StatusListener() {
            @Override
            public void onStatus(int i) {
                if (i == 2) {
                    restart();
                } else if (i == 1) {
                    processStatus(1);
                }
            }
        });
        executorService.scheduleAtFixedRate(ping, 00, 5000, TimeUnit.MILLISECONDS);
    }

    /**
     * Tests the stored cookie by running a ping directly on the calling thread, which for
     * START_LOCATING or CHANGE_CONFIG is the service handler thread. A reply or error then
     * continues through getPingListener, and an exception thrown out of run is reported as
     * UNDEFINED with code -1.
     */
    private void checkValidityOfCookie() {
        Log.v(getClass().getCanonicalName(), "Check validity of cookie " + configuration.getCookie());
        // Any earlier ping is stopped first, so only one pingSupplier is live.
        if (pingSupplier != null) {
            pingSupplier.stop();
        }

        pingSupplier = new PingRpc(configuration, senderID, getPingListener(), getApplicationContext());
        pingSupplier.setStatusListener(getStatusListener());
        try {
            pingSupplier.run();
        } catch (Exception e) {
            Log.e("LocatingService", "Error calling extension rpc");
            final String s = e.getLocalizedMessage();
            sendMessage(new TelolibMessageImpl()
                .setType(MessageType.UNDEFINED)
                .setCode(-1).setMessage(s));

            // In case of any exception a new login should be invoked
            if (!isRunning) {
                invokeNewLogin();
            }
        }
    }

    /**
     * Releasing and clearing the field makes the next login build a new ChirpManager.
     */
    private void destroyAudioManager() {
        if (audioManager != null) {
            audioManager.release();
            audioManager = null;
        }
    }

    /**
     * Called by startSuppliers once a session runs, so the next invokeNewLogin has to build a new
     * login RPC with the configuration and senderID of that time.
     */
    private void destroyLoginSupplier() {
        synchronized (lockObject) {
            if (deviceLoginSupplier != null) {
                deviceLoginSupplier.stop();
                deviceLoginSupplier = null;
            }
        }
    }

    /**
     * Asks once, on the pool, for the context of all devices; each reply is announced to
     * messageCallback as UNDEFINED code 0 with the text allcontext and passed on to
     * allDevicesContextListener when one is set.
     */
    private void getAllContext() {
        // Nothing is requested before a configuration exists.
        if (configuration == null) {
            return;
        }
        // The supplier is created once per configuration. The cookie and listener are refreshed on
        // every call so the current session is used.
        if (contextSupplier == null) {
            contextSupplier =
                new AllContextsRpc(configuration, getApplicationContext());
        }
        contextSupplier.setCookie(configuration.getCookie());
        contextSupplier.setContextListener(new AllDevicesContextListener() {
            @Override
            public void onAllDevicesContext(final Map<String, Belief> map) {
                sendMessage(MessageType.UNDEFINED, 0, "allcontext");
                if (allDevicesContextListener != null) {
                    allDevicesContextListener.onAllDevicesContext(map);
                }
            }
        });
        // Delay zero, so it runs as soon as a pool thread is free; a shut-down pool makes schedule
        // throw RejectedExecutionException to the caller.
        executorService.schedule(contextSupplier, 00, TimeUnit.SECONDS);
    }

    /**
     * Each batch of per-address averages from the scanner is stored in the bluetooth supplier,
     * echoed to messageCallback as a BLE message with code 1, and uploaded by scheduling the
     * supplier at once.
     */
    private BleScanner.AverageCallback getBleListener() {

        return new BleScanner.AverageCallback() {
            @Override
            public void onAverages(final Map<String, Short> map) {
                if (bluetoothSupplier == null) {
                    bluetoothSupplier = new BluetoothSupplier(configuration, senderID, getApplicationContext());
                }
                // The flag is cleared before the update, so one login leads to one configuration
                // update, on the next batch.
                if (ConfigurationChanged) {
                    ConfigurationChanged = false;
                    bluetoothSupplier.setConfiguration(configuration);
                }
                bluetoothSupplier.setData(map);

                // Forward the scan results through the message callback
                try {
                    JSONObject data = new JSONObject();
                    data.keys();
                    // Each address key becomes a JSON field holding its Short value: a map with
                    // one entry x -> -60 gives {"x":-60}.
                    for (String mac : map.keySet()) {
                        data.put(mac, map.get(mac));
                    }
                    sendMessage(new TelolibMessageImpl()
                        .setCode(1)
                        .setType(TelolibMessage.MessageType.BLE)
                        .setMessage(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                executorService.schedule(bluetoothSupplier, 0, TimeUnit.SECONDS);


            }
        };
    }

    /**
     * Handles replies of the device context RPC: extension JSON becomes a PYRAMID_EXTENSION
     * message, status 2 restarts and status 1 goes to processStatus, and a context with a belief
     * is sent as UNDEFINED code 0 with the belief as text.
     */
    private DeviceContextReplyListener getDeviceContextListener() {
        return new DeviceContextReplyListener() {

            @DebugLog
            @Override
            public void onExtension(@Nullable final JSONObject json) {
                TelolibMessageImpl success = new TelolibMessageImpl();
                success.setType(MessageType.PYRAMID_EXTENSION)
                    .setMessage(json);
                sendMessage(success);
            }

            @DebugLog
            @Override
            public void onStatus(final int status) {
                // Status 2 here restarts the whole service with the current configuration, while
                // processStatus answers 2 with a forced login; statuses 0 and 3 are ignored in
                // this listener.
                if (status == 2) {
                    restart();
                } else if (status == 1) {
                    processStatus(1);
                }
            }

            @Override
            public void onDeviceContext(final DeviceContext deviceContext) {
                // A null context, or one without a belief, sends nothing.
                if (deviceContext != null && deviceContext.getBelief() != null) {
                    // Forward the belief as a message
                    TelolibMessageImpl success = new TelolibMessageImpl();
                    success.setType(MessageType.UNDEFINED)
                        .setMessage(deviceContext.getBelief().toString())
                        .setCode(0);
                    sendMessage(success);
                }
            }
        };
    }

    /**
     * One shared instance; each exception the device context RPC reports counts as one login
     * failure in handleLoginError.
     */
    private ExceptionListener getExceptionListener() {
        if (exceptionListener == null) {
            exceptionListener = new ExceptionListener() {
                @Override
                public void onException(final Exception e) {
                    handleLoginError();
                }
            };
        }
        return exceptionListener;
    }

    /**
     * Forwards each LOS reception as a LOS_RECEPTION message with code 0; sendMessage leaves these
     * out of the log.
     */
    private LosListener getLOSListener() {
        return new LosListener() {
            @Override
            public void onLosReception(JSONObject message) {
                sendMessage(new TelolibMessageImpl()
                    .setType(TelolibMessage.MessageType.LOS_RECEPTION)
                    .setMessage(message)
                    .setCode(0)
                );
            }
        };
    }

    /**
     * Result sender tagged ERROR that is added to each login RPC: a result is sent through the
     * base class and then announced as SERVER code 0 with the text Login, while an error is sent,
     * classified by its cause and counted by handleLoginError.
     */
    private MessengerResultSender<Login> getLoginResultSender() {
        return new MessengerResultSender<Login>(ResponseKind.ERROR) {

            public void onLogin(@Nullable final Login result) {
                super.onResult(result);
                scheduleMessage(MessageType.SERVER, 0, "Login");
            }

            @Override
            public void onResult(@Nullable Login result) {
                onLogin(result);
            }

            @Override
            public void onError(org.jalnenex.json.JsonRpcException error) {
                super.onError(error);
                // The failure kind is recognised by substring in the cause's toString. Code -1
                // means the host is unreachable or unknown, and -2 means a connect timeout. An
                // error the server sent has no cause.
                final String cause = String.valueOf(error.getCause());
                // Example: a cause printing as java.net.UnknownHostException: host gives SERVER
                // code -1. A null cause becomes the text null through String.valueOf and matches
                // neither check, so only the failure count moves.
                if (cause.contains("HttpHostConnectException") || cause.contains("java.net.UnknownHostException")) {

                    scheduleMessage(MessageType.SERVER, -1,
                        "HttpHostConnectException");
                }
                if (cause.contains("org.apache.http.conn.ConnectTimeoutException")) {
                    scheduleMessage(MessageType.SERVER, -2,
                        "ConnectTimeoutException");
                }
                // Reached for every error, server-sent ones included, so each counts as one failed
                // attempt.
                handleLoginError();
            }
        };
    }

    private LoginListener getLoginListener() {
        return getLoginListener(true);
    }

    /**
     * Handles a successful login: stores it, takes its timeout and cookie, adopts its slot id,
     * sets up or updates audio and stops the cookie-check ping and extension calls. It then either
     * starts the full supplier set or, for a forced login, only pushes the new cookie, and finally
     * reports configuration, slot, CONNECTION code 0, chirp params and info.
     */
    private LoginListener getLoginListener(final boolean isSingleCallLogin) {
        return new LoginListener() {
            @Override
            public void onLogin(Login login) {
                synchronized (syncObject) {
                    // Clearing the guard lets a later failure start a new login loop.
                    if (isLoginPending) {
                        isLoginPending = false;
                    }
                }
                Log.v(getClass().getCanonicalName(), "Login was successful\n" + "");
                LocatingService.this.login = login;
                // TIMEOUT is static, so this also changes the threshold every CallbackHandler in
                // the process uses.
                TIMEOUT = login.getTimeout();
                configuration.setCookie(login.getCookie());
                // Lets the BLE listener pass the new cookie to bluetoothSupplier with its next
                // batch.
                ConfigurationChanged = true;

                if (!LocatingServiceSettings.getInstance().USE_ID_ONE) {
                    senderID = login.getSlotId();
                }

                // The first login builds the manager with these chirp parameters; the next line
                // applies them again, and on later logins only that update runs.
                if (audioManager == null) {
                    audioManager =
                        new ChirpManager(configuration, getAudioListener(), getApplicationContext(),
                            getStatusListener(), login.getChirpParams());
                }
                audioManager.updateParams(login.getChirpParams());

                // The ping made by the cookie check and any extension calls built with the old
                // session are stopped before the session changes.
                stopExtensionCalls();
                stopPingCalls();

                // True unless invokeNewLogin(true) swapped in the listener built with false.
                // startSuppliers replaces the pool, which also ends the login loop scheduled on
                // the old one.
                if (isSingleCallLogin) {
                    startSuppliers();
                } else {
                    // A forced login ends its loop and hands the new cookie to the running suppliers.
                    if (loginFuture != null) loginFuture.cancel(false);
                    updateCookie(login.getCookie());
                }

                // Each callback is skipped when not set.
                if (configurationCallback != null) {
                    configurationCallback.onConfigurationDetails(configuration);
                }
                if (slotIdCallback != null) {
                    slotIdCallback.onSlotID(login.getSlotId());
                }
                sendMessage(new TelolibMessageImpl()
                    .setType(MessageType.CONNECTION)
                    .setCode(0)
                );
                sendMessage(MessageType.DEVICE_SLOT_ID, login.getSlotId());
                sendParamsMessage(login.getChirpParams());
                sendInfo();
            }

        };
    }

    public AudioListener getAudioListener() {
        return null;
    }

    /**
     * A mute change reported by the device context RPC is applied to the audio manager and the
     * INFO line is sent again so clients see the new flag.
     */
    private MuteListener getMuteAudioListener() {
        return new MuteListener() {
            @Override
            public void onMuteChanged(final boolean isMuted) {
                setMuteState(isMuted);
                sendInfo();
            }
        };
    }

    /**
     * Params callback used after a good cookie check.
     */
    private ParamsRpc.ParamsCallback getParamsListener() {
        return new ParamsRpc.ParamsCallback() {
            // Each retry builds a new ParamsRpc with a new callback, so retries repeat every 5000
            // ms until one succeeds, for as long as the pool accepts tasks.
            @Override
            public void onError() {
                // Asked again after a pause, on the executor.
                executorService.schedule(new ParamsRpc(configuration, senderID, getApplicationContext())
                    .setCallback(getParamsListener()), LOGIN_POLL_INTERVALL, TimeUnit.MILLISECONDS);
            }

            @Override
            public void onParams(final Params params) {
                Log.v("TEST", "onParamsReady");

                // While the suppliers already run, a params reply only triggers an extension call;
                // otherwise the params reach the audio manager and the whole supplier set starts.
                if (isRunning) {
                    callExtension();
                    return;
                }

                if (audioManager != null) {
                    audioManager.updateParams(params.getChirpParams());
                }
                stopExtensionCalls();
                stopPingCalls();
                startSuppliers();
            }
        };
    }

    /**
     * Listener for the cookie-check ping: a reply adopts the slot id unless USE_ID_ONE is set,
     * fetches params, reports SERVER code 0 and announces the slot id.
     */
    private PingListener getPingListener() {
        return new PingListener() {
            @Override
            public void onPing(final Ping ping) {
                Log.v(LOG_TAG, "Successfully received a ping " + ping.toString());
                if (!LocatingServiceSettings.getInstance().USE_ID_ONE) {
                    senderID = ping.getSlotId();
                }
                // run is called directly rather than through the pool, so this params request, and
                // a startSuppliers it may trigger, are started from the ping's own thread before
                // SERVER code 0 is sent.
                new ParamsRpc(configuration, senderID, getApplicationContext())
                    .setCallback(getParamsListener())
                    .run();
                sendMessage(new TelolibMessageImpl()
                    .setType(MessageType.SERVER)
                    .setCode(0)
                );
                slotIdCallback.onSlotID(ping.getSlotId());
                sendMessage(MessageType.DEVICE_SLOT_ID, ping.getSlotId());
            }

            @Override
            @DebugLog
            public void onError(final Exception e) {
                if (!isRunning) {
                    // There was an exception and service is not running: log in again after a short delay
                    Timer waiter = new Timer();
                    // invokeNewLogin ignores the call while a login is pending, so several errors
                    // in a row still lead to at most one login loop.
                    waiter.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            invokeNewLogin();
                        }
                    }, 1000);
                }
            }
        };
    }

    /**
     * Builds a new receiver RPC each call and runs it once on the calling thread, dropping any
     * exception; results go to clients as RECEIVER replies, and when it reports receivers the
     * periodic receiver poll is cancelled.
     */
    private void getReceiverDetails() {
        if (configuration == null) {
            Log.e(LOG_TAG, "Configuration must not be null. ERROR");
            return;
        }
        receiverSupplier =
            new ReceiversRpc(configuration, senderID, receiverLocationSupplierListener,
                getStatusListener(), new ReceiversRpc.ReceiversCallback() {
                @Override
                public void onReceivers() {
                    stopReceiverCalls();
                }
            }, getApplicationContext()
            );
        receiverSupplier.setCookie(configuration.getCookie());
        try {
            receiverSupplier.run();
        } catch (Exception ignored) { }
    }

    /**
     * Sends the current configuration to the client through configurationListener.
     */
    private void getServiceConfiguration() {
        configurationListener.onResult(configuration);
    }

    /**
     * A new wrapper on each call; every status reported goes to processStatus.
     */
    private StatusListener getStatusListener() {
        return new StatusListener() {
            @Override
            public void onStatus(final int status) {
                processStatus(status);
            }
        };
    }

    /**
     * Counts failures; the post-increment compares the old value, so with
     * SERVER_CONNECTION_ATTEMPTS 10 the twelfth failure is the first to pass (old value 11 > 10),
     * after which the count restarts at 0. It then reports CONNECTION -1 and, only when
     * AUTO_STOP_ON_ERROR is set, stops the login and ping RPCs and shuts the work down.
     */
    private void handleLoginError() {
        if (loginFailureCounter++ > SERVER_CONNECTION_ATTEMPTS) {
            loginFailureCounter = 0;
            sendMessage(MessageType.CONNECTION, -1, "Service stopped: " + "Could not establish connection to server");
            if (LocatingServiceSettings.getInstance().AUTO_STOP_ON_ERROR) {
                try {
                    if (deviceLoginSupplier != null) deviceLoginSupplier.stop();
                    if (pingSupplier != null) pingSupplier.stop();
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getLocalizedMessage());
                }
                shutDown();
            }
        }
    }

    /**
     * A new 10-thread pool is made only when none exists or the old one is shut down, so repeated
     * NOP commands keep the same pool.
     */
    private void initExecutorService() {
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newScheduledThreadPool(10);
        } else {
            Log.v(LOG_TAG, "Executor service already running " + isRunning);
        }
    }

    /**
     * Cancels the device context poll without interrupting a run in progress and starts the cookie
     * refresher; the receiver poll and other work keep going.
     */
    private void pause() {
        if (syralioLogger != null) {
            syralioLogger.append("Locatingservice: " + " pause\n");
        }
        if (devicePositionFuture != null) devicePositionFuture.cancel(false);
        if (cookieRefresher != null) cookieRefresher.start();
    }

    /**
     * Full stop, then start with the same configuration, so a new cookie check follows and, on
     * success, a new supplier set. syncObject is held during start; Java monitors are reentrant,
     * so an invokeNewLogin reached on this thread can still take it.
     */
    private void restart() {
        if (syralioLogger != null) {
            syralioLogger.append("Locatingservice: " + " restart\n");
        }
        stop();
        synchronized (syncObject) {
            start(configuration);
        }
    }

    /**
     * Used for CHANGE_CONFIG: after stop, the extension and all-context suppliers are dropped so
     * they are rebuilt with the configuration read from the message.
     */
    private void restart(@NotNull final Message msg) {
        if (syralioLogger != null) {
            syralioLogger.append("Locatingservice: " + " restart\n");
        }
        stop();
        extensionSupplier = null;
        contextSupplier = null;
        initExecutorService();
        start(msg);
    }

    /**
     * shutdownNow interrupts running tasks and keeps queued and periodic ones, the login loop
     * included, from running again; a new pool then takes over.
     */
    private void restartsExecutorService() {
        executorService.shutdownNow();
        initExecutorService();
    }

    private void resume() {
        if (syralioLogger != null) {
            syralioLogger.append("Locatingservice: " + " resume\n");
        }
        initExecutorService();
        // After STOP or PING_ONLY there is no context supplier to poll.
        if (devicePositionFuture == null || deviceContextSupplier == null) return;
        // The poll is scheduled again only when pause or stopSuppliers cancelled it or it ended,
        // so a live poll is never doubled.
        if (devicePositionFuture.isCancelled() || devicePositionFuture.isDone()) {
            devicePositionFuture = startDevicePositionSupplier();
        }
        // The refresher started by pause is stopped once polling is back.
        if (cookieRefresher != null) {
            cookieRefresher.stop();
        }
    }

    /**
     * Both overloads pass straight to sendMessage with no delay.
     */
    private void scheduleMessage(final MessageType messageType, final int code) {
        scheduleMessage(messageType, code, "");
    }

    private void scheduleMessage(final MessageType messageType, final int code, final String string) {
        sendMessage(messageType, code, string);
    }

    /**
     * Sends INFO as the mute flag, a tab, then the login info, for example true, a tab and abc
     * when muted with login info abc; nothing is sent before both a login and an audio manager
     * exist.
     */
    private void sendInfo() {
        if (audioManager == null || login == null)
            return;

        String info = "";

        info += audioManager.isMuted() ? "true" : "false";
        info += "\t" + login.getInfo();
        sendMessage(new TelolibMessageImpl().setCode(0).setType(MessageType.INFO).setMessage(info));
    }

    private void sendMessage(final MessageType messageType, final int code) {
        sendMessage(messageType, code, "");
    }

    private void sendMessage(final MessageType messageType, final int code, final String message) {
        sendMessage(new TelolibMessageImpl()
            .setType(messageType)
            .setCode(code)
            .setMessage(message)
        );
    }

    /**
     * Delivers on a pool thread when a pool exists and otherwise on a new thread, so listeners are
     * never called on the caller's thread and may see messages out of order.
     */
    private void sendMessage(final TelolibMessage message) {
        if (executorService != null) {
            try {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        messageCallback.onNewMessage(message);
                    }
                });
            } catch (RejectedExecutionException e) {
                // A shut-down pool rejects the task; the message then goes out on a new thread
                // instead.
                if (messageCallback != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            messageCallback.onNewMessage(message);
                        }
                    }).start();
                }
            }
        } else if (messageCallback != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    messageCallback.onNewMessage(message);
                }
            }).start();
        }

        // Logging happens on the caller's thread whatever way the message is delivered;
        // LOS_RECEPTION messages are left out of the log.
        if (syralioLogger == null || message == null) return;

        if (message.getMessageType() != MessageType.LOS_RECEPTION)
            syralioLogger.append("Locatingservice: " + message.toString() + "\n");
    }

    /**
     * Sends a PARAMS message whose text is frequency begin, frequency end, length and interval in
     * that order, separated by single spaces; null params send nothing.
     */
    private void sendParamsMessage(final ChirpParams params) {
        if (params == null) {
            return;
        }
        String info = "";
        info += params.getFrequencyBegin() +" "+ params.getFrequencyEnd() +" "+ params.getLength() +" "+ params.getInterval();
        sendMessage(new TelolibMessageImpl().setCode(0).setType(MessageType.PARAMS).setMessage(info));
    }

    /**
     * Without an audio manager this does nothing, so a headset change before the first login has
     * no effect.
     */
    private void setMuteState(final boolean mute) {
        if (audioManager != null) {
            audioManager.setMuted(mute);
        }
    }

    /**
     * Every command that carries replyTo redirects all four senders to that messenger, so replies
     * go to the client that sent the latest such command. The raw array type only lets senders of
     * different result types share one loop.
     */
    private void setResponseMessenger(final Messenger messenger) {
        for (final MessengerResultSender l : new MessengerResultSender[]{
            deviceContextSupplierListener,
            receiverLocationSupplierListener,
            configurationListener,
            slotListener
            // Add all Listeners here that sends Messages via Messenger
        }) l.setMessenger(messenger);
    }

    /**
     * Same as stop plus releasing audio; the Android service itself keeps running.
     */
    private void shutDown() {
        Log.v(LOG_TAG, "Shutting down service");
        if (syralioLogger != null) {
            syralioLogger.append("LocatingService " + "Shutting down service\n");
        }
        destroyAudioManager();
        stop();
    }

    /**
     * Reads a Parceler-wrapped Configuration stored under the key Config and starts with it,
     * replacing the configuration field either way.
     */
    private void start(@NotNull final Message msg) {
        final Bundle bundle = msg.getData();
        // Set before reading, so the Bundle can unparcel a class from this app.
        bundle.setClassLoader(Configuration.class.getClassLoader());
        final Parcelable parcel = bundle.getParcelable("Config");
        final Configuration config;
        // With no parcel, or one that unwraps to null, a placeholder configuration is used.
        if (parcel != null) {
            configuration = (Configuration) Parcels.unwrap(parcel);
            if (configuration == null) {
                configuration = new Configuration("http://");
            }
            config = configuration;
        } else {
            configuration = new Configuration("http://");
            config = configuration;
        }
        start(config);
    }

    /**
     * Prepares one session: ensures the pool, builds the context and login RPCs when absent,
     * resets audio, ends an older login loop and refresher, then checks the cookie synchronously.
     * From start(Message) and restart, config and the configuration field are the same object.
     */
    @DebugLog
    private void start(@NotNull final Configuration config) {
        if (syralioLogger != null) {
            syralioLogger.append("Locatingservice: " + " start\n");
        }
        initExecutorService();

        // Built only when absent; stopSuppliers clears it, so every stop leads to a new one here.
        if (deviceContextSupplier == null) buildDeviceContextSupplier();

        // Reused when present; a new one gets the default single-call login listener, the ERROR
        // result sender and the status listener.
        if (deviceLoginSupplier == null) {
            deviceLoginSupplier =
                new LoginRpc(config, senderID, getLoginListener(), getApplicationContext())
                    .addLoginListener(getLoginResultSender());
            deviceLoginSupplier.setInfoListener(getStatusListener());
        }

        // Reset at each start.
        if (audioManager != null) {
            audioManager.reset();
        }

        // The previous login loop and the cookie refresher are stopped before the cookie is
        // checked again. Otherwise an old loop could still be logging in with earlier settings.
        // A stopped (or dropped) loop no longer holds the login guard, so a failed check logs in.
        if (loginFuture != null) loginFuture.cancel(true);
        isLoginPending = false;
        if (cookieRefresher != null) cookieRefresher.stop();
        // In this class only pause starts it.
        cookieRefresher = new PingScheduler(config, getApplicationContext());
        // Must stay after buildDeviceContextSupplier: a good ping can lead to startSuppliers,
        // which sets the cookie on the context RPC.
        checkValidityOfCookie();
    }

    /**
     * Returns false without a configuration, when BLE is disabled in the settings or when the
     * device lacks BLE; otherwise points the scanner at getBleListener and starts it. The scanner
     * is created before the hardware check, so it can exist even when false is returned.
     */
    private boolean startBleDiscovery() {
        if (configuration == null) {
            return false;
        }
        if (!LocatingServiceSettings.getInstance().getBleSettings().getEnabled()) {
            return false;
        }
        if (bleScanner == null) {
            bleScanner = new BleScanner();
        }
        // Check if BLE is supported on this device
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e("BLE", "BLE not supported by this device");
            return false;
        }
        bleScanner.setCallback(getBleListener());
        bleScanner.startScan();
        return true;
    }

    /**
     * Polls the context RPC from now on at the configuration's poll interval in milliseconds; the
     * pool and the RPC must exist, as neither is checked here.
     */
    @NonNull
    private ScheduledFuture<?> startDevicePositionSupplier() {
        Log.i("TEST", executorService + " " + deviceContextSupplier + " " + configuration);
        return executorService.scheduleAtFixedRate(deviceContextSupplier, 00, configuration.getPollInterval(),
            TimeUnit.MILLISECONDS);
    }

    private void startSuppliers() {
        startSuppliers(configuration.getCookie());
    }

    /**
     * Starts a full session with the given cookie: fresh pool, login RPC dropped, configuration
     * updated from the login, then extension, all-context, BLE, one ping, the device context poll,
     * the receiver poll and the audio parameters, with isRunning set last.
     */
    private void startSuppliers(final String cookie) {

        // Replacing the pool first ends everything scheduled on the old one, the login loop and
        // earlier polls included.
        restartsExecutorService();
        destroyLoginSupplier();
        // The login's parameters go into the configuration before any supplier below reads it.
        updateConfiguration();
        // Requires the context RPC built by start.
        deviceContextSupplier.setCookie(cookie);
        deviceContextSupplier.setSenderId(senderID);

        callExtension();

        getAllContext();

        startBleDiscovery();
        // One ping that only reports the slot id; errors are ignored.
        PingRpc pingRpc =
            new PingRpc(configuration, senderID, cookie, LocatingService.this.getApplicationContext());
        pingRpc.setPingListener(new PingListener() {
            @Override
            public void onPing(Ping ping) {
                slotIdCallback.onSlotID(ping.getSlotId());
                sendMessage(MessageType.DEVICE_SLOT_ID, ping.getSlotId());
            }

            @Override
            public void onError(Exception e) {

            }
        });
        executorService.schedule(pingRpc, 00, TimeUnit.MILLISECONDS);

        // Only if the poll interval exceeds POLL_INTERVAL_LIMIT
        if (configuration.getPollInterval() > POLL_INTERVAL_LIMIT) {
            devicePositionFuture = startDevicePositionSupplier();
        }
        // getReceiverDetails also runs the receiver RPC once right away; it returns without
        // building one only when configuration is null.
        if (receiverSupplier == null) {
            getReceiverDetails();
        }

        receiverSupplier.setCookie(cookie);
        // Polls receivers every 10000 ms until stopReceiverCalls cancels it, for example when the
        // receivers RPC reports receivers.
        receiverPositionFuture =
            executorService.scheduleAtFixedRate(receiverSupplier, 00, REICEIVER_POLL_INTERVALL,
                TimeUnit.MILLISECONDS);

        // Without an audio manager the method returns here, before isRunning is set, so the
        // service still counts as not running.
        if (login != null && login.getChirpParams() != null) {
            if (audioManager == null) {
                return;
            }

            audioManager.isPlaying();
            audioManager.updateParams(login.getChirpParams());
            sendParamsMessage(login.getChirpParams());
            sendInfo();
        }

        isRunning = true;
    }

    /**
     * Stops the refresher and every supplier, then interrupts and drops all pool work; the pool is
     * left shut down until start, resume, NOP or startSuppliers makes a new one.
     */
    private void stop() {
        if (cookieRefresher != null) {
            cookieRefresher.stop();
        }

        stopSuppliers();

        if (executorService != null) {
            executorService.shutdownNow();
        }
    }

    private boolean stopBleDiscovery() {
        if (bleScanner == null) {
            return false;
        }
        bleScanner.stopScan();
        return true;
    }

    /**
     * Also clears the login guard; invokeNewLogin calls it under syncObject right before setting
     * the guard again.
     */
    private void stopExtensionCalls() {
        if (extensionSupplier != null) {
            extensionSupplier.stop();
            extensionSupplier = null;
        }
        isLoginPending = false;
    }

    private void stopPingCalls() {
        if (pingSupplier != null) {
            pingSupplier.stop();
            pingSupplier = null;
        }
    }

    /**
     * Cancels the receiver poll with interruption; one already cancelled is left alone.
     */
    private void stopReceiverCalls() {
        if (receiverPositionFuture != null && !receiverPositionFuture.isCancelled()) {
            receiverPositionFuture.cancel(true);
        }
    }

    /**
     * Tears down, in turn, the context RPC and its poll, the receiver poll and RPC, the login RPC,
     * the BLE scan and the extension and ping calls, clears isRunning and then logs out.
     */
    @DebugLog
    private void stopSuppliers() {
        if (deviceContextSupplier != null) {
            deviceContextSupplier.removeListener(deviceContextSupplierListener);
            deviceContextSupplier.stop();
            deviceContextSupplier = null;
        }
        if (devicePositionFuture != null && !devicePositionFuture.isCancelled())
            devicePositionFuture.cancel(true);
        stopReceiverCalls();
        if (receiverSupplier != null) {
            receiverSupplier.removeListener(receiverLocationSupplierListener);
            receiverSupplier.stop();
            receiverSupplier = null;
        }

        if (deviceLoginSupplier != null) {
            deviceLoginSupplier.stop();
            deviceLoginSupplier = null;
        }
        if (bleScanner != null) {
            bleScanner.stopScan();
            bleScanner = null;
        }
        stopExtensionCalls();
        stopPingCalls();
        isRunning = false;
        // Logout runs on its own thread, so the pool shutdown that stop performs right after does
        // not end it; it reads the configuration and senderID as they are when it runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new LogoutRpc(configuration, senderID, getApplicationContext())
                    .setLogoutCallback(new LogoutRpc.LogoutCallback() {
                        @Override
                        public void onStatus(final String res) {
                            // Only the reply 0 is announced, as LOGOUT code 0.
                            if (res.equals("0")) {
                                sendMessage(new TelolibMessageImpl().setCode(0).setType(MessageType.LOGOUT)
                                    .setMessage("Disconnect from server"));
                            }
                        }
                    }).run();
            }
        }).start();
        // The stop is logged and the buffer is written to disk.
        if (syralioLogger != null) {
            syralioLogger.append("LocatingService " + "stop suppliers\n");
            syralioLogger.writeToDisk();
        }
    }

    private void updateBleDiscovery() {
        if (bleScanner == null)
            return;

        bleScanner.restartAggregation();
    }

    /**
     * Before the first login there is nothing to copy, so the configuration stays as it is.
     */
    private void updateConfiguration() {
        if (login != null) {
            configuration.updateParams(login);
        }
    }

    /**
     * Used after a forced login: the receiver RPC, built if needed, the context RPC and the audio
     * manager get the new cookie while their polls keep running. bluetoothSupplier gets it through
     * ConfigurationChanged on its next batch.
     */
    private void updateCookie(final String cookie) {
        if (receiverSupplier == null) {
            getReceiverDetails();
        }
        receiverSupplier.setCookie(cookie);

        if (deviceContextSupplier != null) {
            deviceContextSupplier.setCookie(cookie);
        }

        if (audioManager != null) {
            audioManager.sendRpcData(cookie);
        }
    }

    /**
     * Builds the static context RPC with the current configuration and senderID, wiring in the
     * status, mute, LOS and exception listeners; its results reach clients through
     * deviceContextSupplierListener.
     */
    public void buildDeviceContextSupplier() {
        deviceContextSupplier =
            new DeviceContextRpc(configuration, senderID, deviceContextSupplierListener, getDeviceContextListener(),
                getApplicationContext());
        deviceContextSupplier.setStatusListener(getStatusListener());
        deviceContextSupplier.setMutedListener(getMuteAudioListener());
        deviceContextSupplier.setLosListener(getLOSListener());
        deviceContextSupplier.setErrorListener(getExceptionListener());
    }

    //--- PUBLIC ------------------------------------------------------------------------------------------------------------------------------

    public void invokeNewLogin() {
        // An ordinary login; a success starts the full supplier set.
        invokeNewLogin(false);
    }

    // forceLogin drops the audio manager and logs in without restarting the suppliers afterwards
    public void invokeNewLogin(boolean forceLogin) {
        // The check-and-set of isLoginPending is done under syncObject, so two threads cannot both
        // pass the check at once. stopExtensionCalls, start and a successful login clear the flag.
        synchronized (syncObject) {
            // A second call while a login is pending returns here, so at most one login loop runs
            // for each pending login.
            if (isLoginPending) {
                return;
            }
            Log.v(getClass().getCanonicalName(), "Cookie" + " " + " is invalid. Trying to login and retrieve valid cookie");
            stopExtensionCalls();
            isLoginPending = true;

            try {

                // Built here when startSuppliers or stopSuppliers has dropped it.
                if (deviceLoginSupplier == null) {
                    deviceLoginSupplier = new LoginRpc(configuration, senderID, getLoginListener(), getApplicationContext()).addLoginListener(getLoginResultSender());
                    deviceLoginSupplier.setInfoListener(getStatusListener());
                }
                // A forced login swaps in the listener that only refreshes the cookie instead of
                // starting the suppliers again.
                if (forceLogin) {
                    if (audioManager != null) {
                        audioManager.reset();
                    }
                    audioManager = null;
                    deviceLoginSupplier.setLoginListener(getLoginListener(false));
                }

                // This retries login every LOGIN_POLL_INTERVALL (5000 ms) after a 1000 ms delay,
                // until loginFuture is cancelled or the pool is shut down. Any exception from
                // scheduling is reported below as UNDEFINED with code -1. A loop left from an
                // earlier call is cancelled first, so only one keeps logging in.
                if (loginFuture != null) loginFuture.cancel(false);
                loginFuture =
                    executorService.scheduleAtFixedRate(deviceLoginSupplier, 1000, LOGIN_POLL_INTERVALL, TimeUnit.MILLISECONDS);

            } catch (Exception e) {
                Log.e("LocatingService", "Error calling login rpc");
                final String s = e.getLocalizedMessage();
                sendMessage(new TelolibMessageImpl()
                    .setType(MessageType.UNDEFINED)
                    .setCode(-1).setMessage(s));
            }
        }
    }

    /**
     * Clients get a Messenger for the service handler, so their commands run one at a time on its
     * HandlerThread.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new Messenger(mServiceHandler).getBinder();
    }

    /**
     * Commands run on a dedicated HandlerThread named after the class, off the main thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        final HandlerThread thread = new HandlerThread(getClass().getSimpleName());
        thread.start();

        // initialize Logger
        if (LocatingServiceSettings.getInstance().LOG_ENABLED) {
            // Built only when LOG_ENABLED is set at creation; a later change of the setting does
            // not affect this instance.
            syralioLogger =
                new SyralioLogger().setLoggerBufferSize(20).setPathName("Syralio/logs");
        }

        mServiceHandler = new ServiceHandler(this, thread.getLooper());
    }

    /**
     * Everything is stopped before the handler's looper quits, so no queued command runs after
     * destruction.
     */
    @Override
    public void onDestroy() {
        stop();
        mServiceHandler.getLooper().quit();

        super.onDestroy();
    }

    /**
     * Each start request queues a NOP, which only ensures the pool exists; the intent's contents
     * are not read. START_REDELIVER_INTENT asks the system to restart the service and redeliver
     * the last intent if the process is killed.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final Message msg = Message.obtain();
        msg.what = "syralio".hashCode();
        msg.arg1 = Action.toIndex(Action.NOP);
        mServiceHandler.sendMessage(msg);
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Acts only when the status differs from the last one: 3 stops the receiver poll and logs in
     * again, 2 forces a login and reports STATUS 2, 1 asks for params and hands them to the audio
     * manager when one exists, and 0 reports STATUS 0. Example: the sequence 1, 1, 0 runs the
     * params request once, then sends STATUS 0.
     */
    @DebugLog
    public void processStatus(int status) {
        if (lastStatus != status) {
            if (status == 3) {
                stopReceiverCalls();
                invokeNewLogin();
            }

            if (status == 2) {
                invokeNewLogin(true);
                sendMessage(
                    new TelolibMessageImpl().setType(MessageType.STATUS).setCode(2));
            }

            if (status == 1 && audioManager != null) {
                ParamsRpc paramsRpc = new ParamsRpc(configuration, senderID, getApplicationContext());
                paramsRpc.setCallback(new ParamsRpc.ParamsCallback() {
                    @Override
                    public void onError() {
                        // On failure the audio manager restarts its own request.
                        audioManager.restartRpcRequest();
                    }

                    @Override
                    public void onParams(final Params params) {
                        audioManager.handleRpcParams(params);
                        sendParamsMessage(params.getChirpParams());
                    }
                });
                paramsRpc.setParamsListener(audioManager.createBluetoothStatusListener());
                executorService.schedule(paramsRpc, 00, TimeUnit.MILLISECONDS);
            }
            if (status == 0 && lastStatus != status) {
                sendMessage(new TelolibMessageImpl()
                    .setType(MessageType.STATUS)
                    .setCode(0)
                );
            }
        }
        lastStatus = status;
    }

    //--- Intents Wrapper --------------------------------------------------------------------------------------------------------------------------

    public enum Action {
        /**
         * The ordinal is the wire value in Message.arg1, so the order of the constants is the
         * protocol: inserting or moving one changes what every sender means. NOP is 0 and
         * GET_SLOT_ID is 23; MUTE, UNMUTE and LOGOUT have no case in ServiceHandler.
         */
        NOP,
        START_LOCATING,
        PAUSE_LOCATING,
        RESUME_LOCATING,
        STOP_LOCATING,
        CHANGE_CONFIG,
        GET_RECEIVER_DETAILS,
        GET_CONFIGURATION,
        SHUTDOWN_LOCATING,
        EXECUTE_EXTENSION,
        EXECUTE_ALL_CONTEXT,
        RESTART,
        MUTE,
        UNMUTE,
        SAVE_SIGNAL,
        HEADSET_PLUGGED,
        HEADSET_UNPLUGGED,
        REFRESH,
        PING_ONLY,
        START_BLE_SCAN,
        STOP_BLE_SCAN,
        UPDATE_BLE_SCAN,
        LOGOUT,
        GET_SLOT_ID;

        static int toIndex(final Action action) {
            return action.ordinal();
        }

        /**
         * An index outside the range of values throws ArrayIndexOutOfBoundsException.
         */
        private static Action get(final int idx) {
            return values()[idx];
        }
    }

    /**
     * Kind of a reply; CallbackHandler reads its ordinal from arg1 with fromOrdinal, so the order
     * of the constants must match on both sides. ERROR also tags the login result sender.
     */
    public enum ResponseKind {
        RECEIVER,
        CONFIGURATION,
        CONTEXT,
        ERROR, SLOT;

        /**
         * An ordinal outside 0..4 throws ArrayIndexOutOfBoundsException.
         */
        public static ResponseKind fromOrdinal(final int ord) {
            return values()[ord];
        }
    }

    public enum PositionError {
        DeviceContextNull,
        DeviceContextInvalid,
        DevicePositionNull,
        Error
    }

    /**
     * Client-side callbacks fed by CallbackHandler; of these, that handler calls
     * onPositionServiceError(Message), onConfigurationDetails, onDeviceContext, onReceiverDetails
     * and onSlotID.
     */
    public interface Callback {
        void onReceiverDetails(ReceiverSet receivers);

        void onDeviceContext(DeviceContext ctx);

        void onDevicePosition(Position pos);

        void onPositionServiceError(PositionError error);

        void onPositionServiceStarted();

        void onPositionServiceStopped();

        void onPositionServiceError(Message e);

        /**
         * The details about the configuration being used at the time of this call
         *
         * @param details the details about the configuration used @see {@link Configuration}
         */
        void onConfigurationDetails(Configuration details);

        void onMessage(TelolibMessage message);

        /**
         * The slotId of the device on the server
         *
         * @param slotId the slotId used
         */
        void onSlotID(int slotId);

        void onAllDeviceContext(Map<String, Belief> devices);
    }

    /**
     * Client-side handler: a client makes its Messenger with createMessenger, sends it as replyTo,
     * and this handler turns the service's replies into Callback calls. super() binds it to the
     * Looper of the thread that constructs it. It also tracks when a context last arrived, so
     * repeated network errors can be reported as lost connection.
     */
    protected static class CallbackHandler extends Handler {

        private final LocatingService.Callback callback;
        /**
         * Time of the last CONTEXT reply in milliseconds; starts at construction and is set to 0
         * once a lost connection is reported, which blocks further reports until a new context
         * arrives.
         */
        private long lastContextTime = -1;

        public CallbackHandler(final LocatingService.Callback callback) {
            super();
            this.callback = callback;
            lastContextTime = System.currentTimeMillis();
        }

        /**
         * Does nothing unless HANDLE_TIMEOUT is set. It reads the exception name under the key
         * name; three names count as network errors, two of which also send SERVER code -1.
         * Example with TIMEOUT 30000: an error 31000 ms after the last context reports
         * LOST_INTERNET_CONNECTION once.
         */
        private void handleErrorMessage(Message msg) {

            if (!LocatingServiceSettings.getInstance().HANDLE_TIMEOUT) {
                return;
            }

            boolean isError = false;
            // Log the content of the message
            Log.v("ERROR FC44", msg.getData() != null ? msg.getData()
                    .getString("msg") + " " + msg.getData()
                    .getString("cause") + " " + msg.getData()
                    .getString("name") : "rrr");

            final String exceptionKind = msg.getData().getString("name");

            if (exceptionKind != null) {
                if (exceptionKind
                        .equals("UnknownHostException")) {
                    isError = true;
                    Log.e("LocatingService FC44", "Error, due to NO INTERNET connection?");
                } else if (exceptionKind.equals("HttpHostConnectException")) {
                    isError = true;
                    Log.e("LocatingService FC44", "Error, due to shutdown server?");
                    if (LocatingService.messageCallback != null) {
                        messageCallback.onNewMessage(new TelolibMessageImpl()
                                .setType(MessageType.SERVER)
                                .setCode(-1));
                    }
                } else if (exceptionKind.equals("ConnectTimeoutException")) {
                    isError = true;
                    Log.e("LocatingService FC44", "Error, due to shutdown server?");
                    if (LocatingService.messageCallback != null) {
                        messageCallback.onNewMessage(new TelolibMessageImpl().setType(MessageType.SERVER)
                                .setCode(-1));
                    }
                }
            }

            boolean lostConnection = false;

            // The connection counts as lost when no context arrived within TIMEOUT
            long t = System.currentTimeMillis();

            // Only network errors count, and only while a context time is recorded.
            if (isError && lastContextTime > 0) {
                if (t - lastContextTime > TIMEOUT) {
                    lastContextTime = 0;
                    lostConnection = true;
                }
            }

            if (lostConnection) {
                Log.e("FC44", "SHUTTING DOWN and start pinging...");
                if (LocatingService.messageCallback != null) {
                    messageCallback.onNewMessage(new TelolibMessageImpl().setType(MessageType.LOST_INTERNET_CONNECTION)
                    );
                }
            }
        }

        protected final Messenger createMessenger() {
            return new Messenger(this);
        }

        @Override
        public final void handleMessage(final Message msg) {
            // Error replies go through the timeout handling and then always to the callback.
            if (msg.what == 3275) {
                handleErrorMessage(msg);

                callback.onPositionServiceError(msg);
                return;
            }

            // Result replies carry the ResponseKind ordinal in arg1.
            if (msg.what == 9148) {
                final Bundle data = msg.getData();
                switch (ResponseKind.fromOrdinal(msg.arg1)) {
                    case CONFIGURATION:
                        // The class loader is set so the Configuration class is found when the
                        // parcel is read.
                        data.setClassLoader(Configuration.class.getClassLoader());
                        final Configuration configuration =
                            (Configuration) Parcels.unwrap(data.getParcelable(ResponseKind.CONFIGURATION.name()));
                        callback.onConfigurationDetails(configuration);

                        break;
                    case CONTEXT:
                        data.setClassLoader(DeviceContext.class.getClassLoader());
                        final DeviceContext ctx =
                            (DeviceContext) data.getParcelable(ResponseKind.CONTEXT.name());
                        // Any CONTEXT reply resets the timeout clock, even one that is not valid
                        // enough to be passed on.
                        lastContextTime = System.currentTimeMillis();

                        if (ctx != null && ctx.isValid() && ctx.getBelief() != null) {
                            callback.onDeviceContext(ctx);
                        }

                        break;
                    case RECEIVER:
                        data.setClassLoader(ReceiverImpl.class.getClassLoader());
                        final ReceiverSet receivers = data.getParcelable(ResponseKind.RECEIVER.name());

                        if (receivers != null) {
                            callback.onReceiverDetails(receivers);
                        }
                        break;
                    case ERROR:
                        callback.onPositionServiceError(msg);
                        break;
                    case SLOT:
                        callback.onSlotID(msg.arg2);
                        break;
                }

                // Every result reply, whatever its kind, also tells messageCallback SERVER code 1.
                if (messageCallback != null) {
                    messageCallback.onNewMessage(new TelolibMessageImpl()
                            .setType(MessageType.SERVER)
                            .setCode(1)
                    );
                }

                return;
            }
            // Any other what value is logged and thrown as IllegalArgumentException on the
            // handler's thread.
            Log.wtf(LOG_TAG, "Unknown, unexpected message " + msg);
            throw new IllegalArgumentException("Unknown message type (msg.what)");
        }
    }

    /**
     * Runs commands on the service's HandlerThread; the weak reference lets the service be
     * collected while messages are still queued, and those messages are then dropped.
     */
    private static class ServiceHandler extends Handler {
        private final WeakReference<LocatingService> serviceRef;

        private ServiceHandler(final LocatingService service, final Looper looper) {
            super(looper);
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(final Message msg) {
            final LocatingService service = serviceRef.get();

            if (service == null) return;
            // Replies from then on go to this sender's messenger.
            if (msg.replyTo != null) {
                service.setResponseMessenger(msg.replyTo);
            }
            // arg1 must be an Action ordinal. Values outside 0..23 make Action.get throw
            // ArrayIndexOutOfBoundsException on the handler thread. The value of what is not
            // checked here.
            switch (Action.get(msg.arg1)) {
                case NOP:
                    // Only ensures the pool exists, the same as for each onStartCommand.
                    service.initExecutorService();
                    break;
                // Drops every supplier and the audio manager and keeps only the periodic ping on
                // the current pool.
                case PING_ONLY:
                    service.stopSuppliers();
                    service.destroyAudioManager();
                    service.callPingAtFixedRate();
                    break;
                case START_LOCATING:
                    service.start(msg);
                    break;
                case PAUSE_LOCATING:
                    service.pause();
                    break;
                case RESUME_LOCATING:
                    service.resume();
                    break;
                case STOP_LOCATING:
                    service.stop();
                    break;
                case CHANGE_CONFIG:
                    service.restart(msg);
                    break;
                case GET_RECEIVER_DETAILS:
                    service.getReceiverDetails();
                    break;
                case GET_CONFIGURATION:
                    service.getServiceConfiguration();
                    break;
                // Ignored while there is no audio manager.
                case SAVE_SIGNAL:
                    if (service.audioManager != null)
                        service.audioManager.saveSignal();
                    break;
                case SHUTDOWN_LOCATING:
                    service.shutDown();
                    break;
                case EXECUTE_EXTENSION:
                    service.callExtension();
                    break;
                case EXECUTE_ALL_CONTEXT:
                    service.getAllContext();
                    break;
                case HEADSET_PLUGGED:
                    service.setMuteState(true);
                    break;
                case HEADSET_UNPLUGGED:
                    service.setMuteState(false);
                    break;
                case RESTART:
                    // The stored cookie is cleared before the restart, so start checks the cleared
                    // cookie.
                    service.configuration.cookie = "";
                    service.restart();
                    break;
                // Only clears the stored cookie; nothing is restarted.
                case REFRESH:
                    service.configuration.cookie = "";
                    break;
                case START_BLE_SCAN:
                    service.startBleDiscovery();
                    break;
                case STOP_BLE_SCAN:
                    service.stopBleDiscovery();
                    break;
                case UPDATE_BLE_SCAN:
                    service.updateBleDiscovery();
                    break;
                case GET_SLOT_ID:
                    // Replies with the senderID in use, not a value fetched from the server.
                    service.slotListener.onResult(service.senderID);
                    break;

                // MUTE, UNMUTE and LOGOUT land here; the base Handler does nothing with them.
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
