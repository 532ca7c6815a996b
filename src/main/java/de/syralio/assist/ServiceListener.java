package de.syralio.assist;

import android.app.Activity;
import android.app.Application;
import android.os.Message;

import de.syralio.assist.data.Belief;
import de.syralio.assist.data.DeviceContext;
import de.syralio.assist.data.Position;
import de.syralio.assist.data.ReceiverSet;
import de.syralio.assist.estimation.FusionManager;
import de.syralio.assist.estimation.SensorWrapper;
import de.syralio.assist.sensor.motion.SensorCollector;
import de.syralio.assist.sensor.motion.Vector3;
import de.syralio.assist.io.ServiceListeners.AllDevicesContextListener;
import de.syralio.assist.io.ServiceListeners.ConfigurationDetailsListener;
import de.syralio.assist.io.ServiceListeners.DeviceContextListener;
import de.syralio.assist.io.ServiceListeners.MessageListener;
import de.syralio.assist.io.ServiceListeners.PositionListener;
import de.syralio.assist.io.ServiceListeners.PositionServiceErrorListener;
import de.syralio.assist.io.ServiceListeners.SlotIdListener;
import de.syralio.assist.io.ServiceListeners.TelolibCallback;
import de.syralio.assist.io.ServiceListeners.TelolibMessage;
import de.syralio.assist.io.ServiceListeners.TelolibMessageImpl;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the class that defines listeners for the
 * various callback-methods of {@link LocatingService}.
 */
public class ServiceListener {

    /**
     * Optional listeners stay null until set; every dispatch checks for null, so events for an
     * unset listener are dropped.
     */
    private AllDevicesContextListener allDevicesContextListener;

    private LocatingService.Callback callback;

    private DeviceContextListener deviceContextListener = null;
    private ConfigurationDetailsListener configurationDetailsListener = null;
    private PositionServiceErrorListener positionServiceErrorListener = null;
    private SlotIdListener slotIdListener = null;
    private MessageListener messageListener = null;
    /**
     * Only used when the constructor got a null TelolibCallback, because a non-null callback
     * always takes precedence for positions.
     */
    private PositionListener positionListener;
    private FusionManager fusionManager;
    private SensorWrapper sensorWrapper;
    /**
     * Defaults to true, so service positions and contexts go through the fusion engine until
     * enableAssist(false) is called.
     */
    private boolean assistEnabled = true;
    /**
     * Filled only while logging is true, one "x;y" entry per IMU position. 1000 is only the
     * initial capacity.
     */
    ArrayList<String> imuLog = new ArrayList<String>(1000);
    SyralioFileWriter fileWriter;
    boolean logging = false;

    /**
     * Please use {@link #ServiceListener(TelolibCallback, Application)}
     * @param callback listener for the raw data
     * @param activity used as application context
     */
    @Deprecated
    public ServiceListener(final TelolibCallback callback, Activity activity) {
        this(callback, activity.getApplication());
    }

    /**
     * Creates a default fusion engine and a sensor engine.
     * Will send fused positions to the supplied callback.
     *
     * @param callback listener for all incoming data
     * @param application an application context to be used to access android sensors
     */
    public ServiceListener(final TelolibCallback callback, Application application) {
        // The order matters here. The sample listener below reads fusionManager when samples
        // arrive, so the fusion engine is created before the sensor wrapper.
        fileWriter = new SyralioFileWriter(application.getApplicationContext());
        this.fusionManager = new FusionManager(application, getPositionCallback(callback));
        this.sensorWrapper = new SensorWrapper(application, new SensorCollector.SampleListener() {
            @Override
            public void onSamples(Vector3[] samples) {
                // This reads the field at call time, not at construction.
                fusionManager.feedSamples(samples);
            }
        });
        setCallback(callback);
        // Sensors are switched on last, after fusionManager and the service callback both exist.
        enableFusion();
    }

    /**
     * Takes the {@link FusionManager}'s PositionCallback
     * and maps it on {@link TelolibCallback}'s onDevicePosition.
     * IMU positions are forwarded as messages.
     *
     * @param telolibCallback callback for the final position
     *
     * @return the callback instance to forward the position
     */
    private FusionManager.PositionCallback getPositionCallback(final TelolibCallback telolibCallback) {
        // A fused position goes to exactly one receiver: the TelolibCallback if present, otherwise
        // positionListener.
        return new FusionManager.PositionCallback() {
            @Override
            public void onPosition(Position p) {
                if (telolibCallback != null) {
                    telolibCallback.onDevicePosition(p);
                } else if (positionListener != null) {
                    positionListener.onPosition(p);
                }
            }

            @Override
            public void onPositionMode(Position position, int mode) {
                // Only mode 1 is forwarded, as an IMU_POSITION message with keys x, y, z, sigma
                // and t. Other modes and a null callback produce nothing.
                if (telolibCallback != null && mode == 1) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("x", position.getX());
                        json.put("y", position.getY());
                        json.put("z", position.getZ());
                        json.put("sigma", position.getSigma());
                        json.put("t", position.getTime());
                        if (logging)
                            imuLog.add(position.getX() + ";" + position.getY() + "\n");
                    } catch (JSONException e) {
                        // If a put fails, the message is still sent with whatever keys were
                        // already added.
                        e.printStackTrace();
                    }
                    telolibCallback.onMessage(new TelolibMessageImpl()
                            .setMessage(json)
                            .setType(TelolibMessage.MessageType.IMU_POSITION));
                }
            }
        };
    }

    /**
     * Builds the single LocatingService.Callback that routes every service event to the registered
     * listeners or to telolibCallback.
     */
    private void setCallback(final TelolibCallback telolibCallback) {
        callback = new LocatingService.Callback() {
            @Override
            public void onAllDeviceContext(Map<String, Belief> contexts) {
                if (allDevicesContextListener != null) {
                    allDevicesContextListener.onAllDevicesContext(contexts);
                }
            }

            @Override
            public void onConfigurationDetails(Configuration configDetails) {
                if (configurationDetailsListener != null) {
                    configurationDetailsListener.onConfigurationDetails(configDetails);
                }
            }

            @Override
            public void onDeviceContext(DeviceContext deviceContext) {
                if (deviceContextListener != null) {
                    deviceContextListener.onDeviceContext(deviceContext);
                }

                // With assist on, the context's position reaches receivers only through the fusion
                // callback. With assist off, it is forwarded directly. deviceContextListener gets
                // the context in both cases.
                if (assistEnabled) {
                    fusionManager.feedContext(deviceContext);
                } else if(telolibCallback != null) {
                    telolibCallback.onDevicePosition(deviceContext.getPosition());
                } else if (positionListener != null) {
                    positionListener.onPosition(deviceContext.getPosition());
                }
            }

            @Override
            public void onDevicePosition(Position p) {
                // With assist on, the raw position is only fed to fusion and surfaces later as a
                // fused position. With assist off, it goes to exactly one receiver.
                if (assistEnabled) {
                    fusionManager.feedPosition(p);
                } else if(telolibCallback != null) {
                    telolibCallback.onDevicePosition(p);
                } else if (positionListener != null) {
                    positionListener.onPosition(p);
                }
            }

            @Override
            public void onMessage(TelolibMessage message) {
                // A message goes either to telolibCallback or to messageListener, never both.
                if (telolibCallback != null) {
                    telolibCallback.onMessage(message);
                } else if (messageListener != null) {
                    messageListener.onNewMessage(message);
                }
            }

            @Override
            public void onPositionServiceError(Message error) {
                // Message-based errors reach only positionServiceErrorListener, never
                // telolibCallback.
                if (positionServiceErrorListener != null) {
                    positionServiceErrorListener.onPositionServiceError(error);
                }
            }

            @Override
            public void onPositionServiceError(LocatingService.PositionError error) {
                if (telolibCallback != null) {
                    // The PositionError itself is not passed on, and onMessage receives null, so
                    // implementations must accept a null message.
                    telolibCallback.onMessage(null);
                }
            }

            @Override
            public void onPositionServiceStarted() {
                if (telolibCallback != null) {
                    telolibCallback.onPositionServiceStarted();
                }
            }

            @Override
            public void onPositionServiceStopped() {
                if (telolibCallback != null) {
                    telolibCallback.onPositionServiceStopped();
                }
            }

            @Override
            public void onReceiverDetails(ReceiverSet receivers) {
                if (telolibCallback != null) {
                    telolibCallback.onReceiverDetails(receivers);
                }
            }

            @Override
            public void onSlotID(int slotID) {
                if (slotIdListener != null) {
                    slotIdListener.onSlotID(slotID);
                }
            }
        };
    }

    /**
     * Stops the {@link FusionManager}.
     */
    public void destroy() {
        // This only stops the fusion engine. Sensor delivery is switched separately via
        // enableFusion(false).
        fusionManager.stop();
    }

    /**
     * Setting to route positions and contexts through the fusion engine.
     *
     * @param enabled whether positions are passed through the fusion engine
     */
    public void enableAssist(boolean enabled) {
        // Takes effect with the next event. IMU samples are fed to fusion regardless of this flag.
        assistEnabled = enabled;
    }

    /**
     * Applies the fusion setting from {@link LocatingServiceSettings}.
     *
     * @return this
     */
    public ServiceListener enableFusion() {
        // Reads the settings singleton at call time. Later changes to the setting need another
        // call.
        sensorWrapper.setEnabled(LocatingServiceSettings.getInstance().FUSION_ENABLED);
        return this;
    }

    /**
     * Overrides the value from LocatingServiceSettings.
     */
    public ServiceListener enableFusion(boolean enabled) {
        sensorWrapper.setEnabled(enabled);
        return this;
    }

    /**
     * All events the service can return can be registered at via this
     * callback-Object.
     *
     * @return the Callback-Object
     */
    public LocatingService.Callback getCallback() {
        // Returns the same instance on every call, created once in the constructor.
        return callback;
    }

    /**
     * Resets the IMU state of the fusion engine.
     */
    public void resetIMU() {
        fusionManager.reset();
    }

    /**
     * overloading method
     * @param allDevicesContextListener listener for contexts of all devices
     * @return the listener, e.g. for nesting builders
     */
    public ServiceListener set(AllDevicesContextListener allDevicesContextListener) {
        this.allDevicesContextListener = allDevicesContextListener;
        return this;
    }

    /**
     * overloading method
     * @param configurationDetailsListener listener for current configuration details of the service
     * @return the listener, e.g. for nesting builders
     */
    public ServiceListener set(ConfigurationDetailsListener configurationDetailsListener) {
        this.configurationDetailsListener = configurationDetailsListener;
        return this;
    }

    /**
     * overloading method
     * @param deviceContextListener listener for the current device context
     * @return the listener, e.g. for nesting builders
     */
    public ServiceListener set(DeviceContextListener deviceContextListener) {
        this.deviceContextListener = deviceContextListener;
        return this;
    }

    /**
     * Register a receiver for incoming messages.
     *
     * @param messageListener the listener
     * @return the listener, e.g. for nesting builders
     */
    public ServiceListener set(MessageListener messageListener) {
        this.messageListener = messageListener;
        return this;
    }

    /**
     * Register a receiver for position service errors.
     * @param positionServiceErrorListener the listener
     * @return the listener, e.g. for nesting builders
     */
    public ServiceListener set(PositionServiceErrorListener positionServiceErrorListener) {
        this.positionServiceErrorListener = positionServiceErrorListener;
        return this;
    }

    /**
     * Register a listener for the current slot ID.
     * @param slotIdListener the listener
     * @return the listener, e.g. for nesting builders
     */
    public ServiceListener set(SlotIdListener slotIdListener) {
        this.slotIdListener = slotIdListener;
        return this;
    }

    /**
     * Receives positions only when the constructor was given a null TelolibCallback.
     */
    public ServiceListener set(PositionListener positionListener) {
        this.positionListener = positionListener;
        return this;
    }

    /**
     * IMU positions are recorded only while a TelolibCallback is set, because onPositionMode
     * ignores them otherwise.
     */
    public void startLogging() {
        // Each logging run writes only its own entries.
        imuLog.clear();
        logging = true;
        fusionManager.startLogging();
    }

    /**
     * Writes the collected entries with ending "imu" into "Data", then returns the value from
     * FusionManager.stopLogging().
     */
    public float stopLogging() {
        logging = false;
        if (fileWriter != null)
            fileWriter.writeFile(imuLog, "imu");
        return fusionManager.stopLogging();
    }
}
