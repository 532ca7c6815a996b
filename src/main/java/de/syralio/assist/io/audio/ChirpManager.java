/*
 * Drives chirp playback from parameters fetched by two kinds of RPC requests, both run on a
 * two-thread scheduler. A params request (ParamsRpc) returns ChirpParams; updateParams compares
 * them with the last ones, applies them to the configuration's audio signal and picks a playback
 * mode. A device request (SingleChirpRpc) returns SingleChirpParams, which choose between a
 * one-off burst with a chirp count, a repeating ChirpRunner thread, or asking the device again at
 * once. Callbacks, the AsyncTask and the runner thread share deviceRequest, remainingChirps,
 * muteState and chirpThread. release tears down the request, thread, player and scheduler in that
 * order.
 */
package de.syralio.assist.io.audio;

import android.content.Context;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Log;

import de.syralio.assist.Configuration;
import de.syralio.assist.data.ChirpParams;
import de.syralio.assist.data.ModulationParams;
import de.syralio.assist.data.SingleChirpParams;
import de.syralio.assist.io.listener.StatusListener;
import de.syralio.assist.io.net.rpc.Params;
import de.syralio.assist.io.net.rpc.ParamsRpc;
import de.syralio.assist.io.net.rpc.SingleChirpRpc;

import hugo.weaving.DebugLog;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Plays chirp signals and schedules the RPC requests that supply their parameters.
 */
public class ChirpManager {

  /**
   * NONE is set only by reset. The next setMuted call then differs from the stored state for
   * either value, so it always pauses or resumes the player.
   */
  enum MuteState {
    NONE,
    MUTE,
    UNMUTE;
  }

  ChirpCallback chirpCallback;
  /**
   * Starts as UNMUTE, so setMuted(false) on a fresh manager changes nothing, while setMuted(true)
   * pauses playback.
   */
  MuteState muteState = MuteState.UNMUTE;

  private ChirpPlayer chirpPlayer;
  private Thread chirpThread;
  private ChirpParams currentParams;

  private int attempts = 0;
  /**
   * Passed unchanged to every ParamsRpc and SingleChirpRpc; nothing in this class assigns it after
   * construction.
   */
  private int port = 0;

  private Context context;
  private Configuration configuration;

  /**
   * Runs both kinds of RPC requests. shutdownScheduler sets it to null, which is why
   * scheduleDeviceRequest checks it before scheduling.
   */
  ScheduledExecutorService scheduler;

  final int threadCount = 2;
  /**
   * The single pending device request, or null. While it is set, scheduleDeviceRequest does
   * nothing, and the chirp callback clears it on both result and error.
   */
  SingleChirpRpc deviceRequest = null;
  /**
   * Chirps left in a one-off burst. ProcessChirpTask sets it from the count, each periodic
   * notification decrements it, and reset zeroes it.
   */
  int remainingChirps = 0;

  ParamsRpc rpcTask;

  StatusListener statusListener;
  ChirpRunner chirpRunner;

  /**
   * The audio listener is attached to the configuration's audio signal before the player is built
   * on that signal. No request is scheduled until startRpcRequest or scheduleRpcRequest is called.
   */
  public ChirpManager(Configuration configuration, AudioListener audioListener, Context context,
          StatusListener listener, ChirpParams params) {
    this.context = context;
    this.configuration = configuration;
    this.scheduler = new ScheduledThreadPoolExecutor(threadCount);
    this.statusListener = listener;
    this.chirpCallback = createChirpCallback();

    this.chirpPlayer = new ChirpPlayer(this.configuration.getAudioSignal().setAudioListener(audioListener),
            params);
    this.chirpRunner = new ChirpRunner();
  }

  private void applySignal(double startFrequency, double endFrequency, double duration,
          double amplitude) {
    applySignal(startFrequency, endFrequency, duration, amplitude, null);
  }

  /**
   * Rewrites the configuration's audio signal and stores it back, which requires the configured
   * signal to be an AudioSignalImpl. With modulation params the gold code is switched on, and the
   * modulation frequency, phase counts, offset and bit sequence are passed along. Without them the
   * gold code is switched off and only the sweep is set.
   */
  private void applySignal(double startFrequency, double endFrequency, double duration,
          double amplitude, @Nullable ModulationParams params) {
    AudioSignalImpl chirpSignal = (AudioSignalImpl) configuration.getAudioSignal();
    if (params != null) {
      chirpSignal.setGoldCodeState(true);
      chirpSignal.updateParams(startFrequency, endFrequency, duration, amplitude, params.getFrequency(),
              params.getPhasesPerBit(),
              params.getPhasesIntermediate(), params.getOffset(),
              params.getBitSequence());
    } else {
      chirpSignal.setGoldCodeState(false);
      chirpSignal.updateParams(startFrequency, endFrequency, duration, amplitude);
    }
    configuration.setAudioSignal(chirpSignal);
  }

  /**
   * A count below 1 means there is no burst, so the interval alone decides what happens. For
   * example, count 0 with interval 2 goes through applyCheckInterval and startChirpLoop to
   * startChirpInterval(2), which repeats endlessly every 2 seconds.
   */
  private void dispatchSingleParams(SingleChirpParams params) {
    if (params == null) {
      Log.e("SyralioAudioManager", "Params should not be null");
    } else if (params.getCount() < 1) {
      applyCheckInterval(params.getInterval());
    } else {
      processSingleChirpParams(params);
    }
  }

  /**
   * Intervals above 1 run the runner thread endlessly at that many seconds, and 0 asks the device
   * for new params. Anything else, including exactly 1, values between 0 and 1 and negatives,
   * stops the runner and current playback and then plays the track once from frame -1.
   */
  private void startChirpLoop(double interval) {
    if (interval > 1) {
      startChirpInterval(interval);
    } else if (interval == 0) {
      scheduleDeviceRequestNow();
    } else {
      interruptChirpThread();
      chirpPlayer.stopPlayback();
      chirpPlayer.setStartFrame(-1);
      chirpPlayer.run();
    }
  }

  /**
   * The delay is in seconds, unlike scheduleRpcRequest, which schedules in milliseconds. Each new
   * request gets 20000 for both timeouts, the chirp callback for its result, and a listener that
   * forwards only status 2 outward.
   */
  private void scheduleDeviceRequest(long delay) {
    if (deviceRequest != null) {
      return;
    }
    deviceRequest = new SingleChirpRpc(configuration, port, context);

    deviceRequest.setConnectionTimeout(20000);
    deviceRequest.setSocketTimeout(20000);

    deviceRequest.setListener(chirpCallback);
    deviceRequest.setContextListener(createBluetoothStatusListener());
    if (scheduler != null) {
      scheduler.schedule(deviceRequest, delay, TimeUnit.SECONDS);
    }
  }

  /**
   * Without modulation, the interval is capped at 1 and used as the amplitude. For example,
   * interval 2.5 gives amplitude 1 and interval 0.4 gives 0.4. Modulation 1 applies the full
   * params with the uncapped interval instead. An interval of 0 or below without modulation only
   * asks the device for params.
   */
  private void processChirpParams(ChirpParams params) {
    double frequency = params.getInterval();
    if (params.getInterval() > 1) {
      frequency = 1;
    }
    if (params.getFrequencyBegin() == 0) {
      params.getFrequencyEnd();
    }

    if (params.getModulation() == 1) {
      applyChirpParams(params);
    } else if (params.getInterval() > 0) {
      applySignal(params.getFrequencyBegin(), params.getFrequencyEnd(), params.getLength(), frequency);
    } else {
      scheduleDeviceRequestNow();
    }
  }

  /**
   * Reached only with a count of at least 1. An interval in (0, 1] plays a one-off burst on a
   * background AsyncTask, and above 1 the runner plays count times at that interval. An interval
   * of 0 or below requests new device params.
   */
  private void processSingleChirpParams(SingleChirpParams params) {
    logDebug("processSingleChirpParams " + params.toString());
    if (params.getInterval() > 0 && params.getInterval() <= 1) {
      (new ProcessChirpTask(params)).execute();
    } else if (params.getInterval() > 1) {
      Log.e("Syralio Audio Manager", "Non implemented");
      startChirpRepeated(params.getInterval(), params.getCount());
    } else {
      if (params.getInterval() < 0.0001) {
        scheduleDeviceRequestNow();
      }
    }
  }

  private void logDebug(String s) {
    Log.v(getClass().getSimpleName(), s);
  }

  private void applyCheckInterval(double s) {
    logDebug("Check interval " + s);
    if (s == 0) {
      scheduleDeviceRequestNow();
    } else {
      startChirpLoop(s);
    }
  }

  private void applyChirpParams(ChirpParams params) {
    applySignal(
            params.getFrequencyBegin(), // start frequency
            params.getFrequencyEnd(), // end frequency
            params.getLength(), // duration
            params.getInterval(), // Amplitude
            params.getModulationParams());//modulation params
  }

  private StatusListener createStatusListener() {
    return new StatusListener() {
      // Restarts the params request when status 1 is reported
      @Override
      public void onStatus(int calibrationStatus) {
        logDebug("Status = " + calibrationStatus);
        if (calibrationStatus == 1) {
          // The running params request is stopped before startRpcRequest replaces rpcTask with a
          // new one.
          stopRpcTask();
          startRpcRequest();
        }
      }
    };
  }

  private void stopRpcTask() {
    if (rpcTask != null) {
      rpcTask.stop();
    }
  }

  /**
   * Any error schedules a fresh params request at once, with no delay or limit. A result goes to
   * handleRpcParams.
   */
  private ParamsRpc.ParamsCallback createRpcCallback() {
    return new ParamsRpc.ParamsCallback() {

      @Override
      public void onError() {
        restartRpcRequest();
      }

      @Override
      public void onParams(Params params) {
        handleRpcParams(params);
      }
    };
  }

  private void scheduleDeviceRequestNow() {
    scheduleDeviceRequest(0);
  }

  private ChirpCallback createChirpCallback() {
    return new ChirpCallback() {
      @DebugLog
      @Override
      public void onParams(SingleChirpParams params) {
        // Cleared first on both paths, because scheduleDeviceRequest ignores calls while a request
        // is still set.
        deviceRequest.stop();
        deviceRequest = null;
        dispatchSingleParams(params);
      }

      @DebugLog
      @Override
      public void onError(Exception e) {
        deviceRequest.stop();
        deviceRequest = null;
        if (e instanceof org.a.a.c) {
          // RPC exceptions end the request loop without a retry
          org.a.a.c rpcException = (org.a.a.c) e;
        } else {
          // Any other exception immediately schedules a new device request.
          scheduleDeviceRequestNow();
        }
      }
    };
  }

  private void startChirpThread() {
    chirpThread.start();
  }

  private void interruptChirpThread() {
    if (chirpThread != null) {
      chirpThread.interrupt();
    }
  }

  /**
   * Each periodic notification counts down remainingChirps. Once one or fewer remain, a marker is
   * placed at the track end, so onMarkerReached fires after the last chirp and asks the device for
   * new params. For example, with count 3 the value goes 3, 2, 1, and the marker is set on the
   * second notification.
   */
  private AudioTrack.OnPlaybackPositionUpdateListener createPlaybackListener() {
    return new AudioTrack.OnPlaybackPositionUpdateListener() {
      @Override
      public void onMarkerReached(AudioTrack track) {
        logDebug("end of audio signal reached");
        scheduleDeviceRequestNow();
      }

      @Override
      public void onPeriodicNotification(AudioTrack track) {
        logDebug("periodicnotification");
        remainingChirps--;
        if (remainingChirps <= 1 && track != null && chirpPlayer != null && chirpPlayer.getTrack()
                != null) {
          track.setNotificationMarkerPosition(chirpPlayer.getTrack().getTrackLength());
        }
      }
    };
  }

  /**
   * After this runs, setMuted, saveSignal, resumeChirp and pauseChirp have no player to use, so
   * they must not be called after release.
   */
  private void releaseChirpPlayer() {
    if (chirpPlayer != null) {
      chirpPlayer.stopPlayback();
      chirpPlayer = null;
    }
  }

  private void shutdownScheduler() {
    if (scheduler != null) {
      scheduler.shutdownNow();
      scheduler = null;
    }
  }

  public void startRpcRequest() {
    scheduleRpcRequest(0);
  }

  public void startChirpInterval(double interval) {
    // A repeat count of -1 makes the runner play until it is interrupted.
    startChirpRepeated(interval, -1);
  }

  public void startChirpRepeated(double intervalSeconds, int repeatCount) {
    startChirpWithListener(intervalSeconds, repeatCount, null);
  }

  /**
   * If the runner is running, its thread is interrupted and joined first, so this method never
   * lets two threads run the shared ChirpRunner at once. If the join itself is interrupted, the
   * flag is restored and the new thread still starts. The listener, interval and count are then
   * reset, because run consumes the repeat count.
   */
  public void startChirpWithListener(double intervalSeconds, int repeatCount,
          CompletionListener listener) {
    logDebug("is running " + chirpRunner.running);
    if (chirpRunner.isRunning()) {
      interruptChirpThread();
      // The old thread ends, and tells its own listener, before the runner is handed on.
      try {
        chirpThread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    chirpRunner.setListener(listener);
    chirpRunner.
            setIntervalSeconds(intervalSeconds).
            setRepeatCount(repeatCount);

    chirpThread = new Thread(chirpRunner);
    startChirpThread();
  }

  /**
   * The delay is in milliseconds. rpcTask is replaced on each call, so stopRpcTask and sendRpcData
   * reach only the newest params request.
   */
  public void scheduleRpcRequest(long delay) {
    rpcTask = new ParamsRpc(configuration, port, context);
    rpcTask.setCallback(createRpcCallback());
    rpcTask.setParamsListener(createStatusListener());
    scheduler.schedule(rpcTask, delay, TimeUnit.MILLISECONDS);
  }

  @DebugLog
  public void updateParams(ChirpParams params) {
    if (chirpPlayer != null) {
      chirpPlayer.hasNewParams(params);
    }

    if (currentParams != null && currentParams.matches(params)) {
      Log.e(getClass().getSimpleName(), "Last params equal current ones");
      if (params.getInterval() == 0) {
        scheduleDeviceRequestNow();
      } else {
        startChirpLoop(params.getInterval());
      }

    } else {
      currentParams = params;
      if (params == null) {
        chirpPlayer.stopPlayback();
        startChirpLoop(0.3);
        logDebug("leave check params method");
      } else {
        double s = params.getInterval();
        processChirpParams(params);
      }
    }
  }

  /**
   * A null result or missing chirp params is only logged. The request is stopped either way, and
   * updateParams then receives null.
   */
  public void handleRpcParams(Params params) {
    if (params == null || params.getChirpParams() == null) {
      Log.e("LocatingService", "Params == null");
    }

    stopRpcTask();

    // A missing result counts as missing chirp params.
    ChirpParams chirpParams = params == null ? null : params.getChirpParams();
    updateParams(chirpParams);
  }

  /**
   * Only requests that already exist get the cookie; a request created later does not receive it
   * from this call.
   */
  public void sendRpcData(String containerToSend) {
    if (rpcTask != null) {
      rpcTask.setCookie(containerToSend);
    }

    if (deviceRequest != null) {
      deviceRequest.setCookie(containerToSend);
    }
  }

  /*
    if muted is false then unmute signal, else mute signal
   */
  public void setMuted(boolean muted) {
    MuteState newState;
    if (muted) {
      newState = MuteState.MUTE;
    } else {
      newState = MuteState.UNMUTE;
    }
    // Playback is paused or resumed only when the state changes. Repeating the same value only
    // reassigns muteState.
    if (muteState != newState) {
      Log.v(getClass().getSimpleName(),
              "Audio is " + (chirpPlayer.getTrack().isPlaying() ? "" : "not ") + "playing - change to "
                      + (muted ?
                      "" :
                      "un") + "mute");
      if (muted) {
        pauseChirp();
      } else {
        resumeChirp();
      }
    }
    muteState = newState;
  }

  public StatusListener createBluetoothStatusListener() {
    return new StatusListener() {
      @Override
      public void onStatus(int status) {
        logDebug("Status = " + status);
        // Only status 2 reaches the outer listener; other values are just logged.
        if (status == 2) {
          statusListener.onStatus(status);
        }
      }
    };
  }

  public void restartRpcRequest() {
    startRpcRequest();
  }

  public void saveSignal() {
    chirpPlayer.getTrack().saveSignal();
  }

  public void reset() {
    // Playback itself is left untouched; only the mute bookkeeping and chirp count are cleared.
    this.muteState = MuteState.NONE;
    remainingChirps = 0;
  }

  public boolean isMuted() {
    return this.muteState == MuteState.MUTE;
  }

  public boolean isPlaying() {
    return chirpPlayer != null && chirpPlayer.getTrack() != null && chirpPlayer.getTrack()
            .isPlaying();
  }

  public interface ChirpCallback {
    void onParams(SingleChirpParams params);

    void onError(Exception e);
  }

  @DebugLog
  public void resumeChirp() {
    chirpPlayer.run();
  }

  @DebugLog
  public void pauseChirp() {
    chirpPlayer.stopPlayback();
  }

  /**
   * Prepares and plays a one-off burst off the calling thread. Playback stops, remainingChirps
   * takes the count, the start frame becomes count minus 1 (2 for count 3), and the track interval
   * is updated. The playback listener is attached before run.
   */
  private class ProcessChirpTask extends AsyncTask<Void, Void, Void> {

    private SingleChirpParams params;

    @DebugLog
    public ProcessChirpTask(SingleChirpParams params) {
      this.params = params;
    }

    @Override
    protected Void doInBackground(Void... params) {
      try {
        chirpPlayer.stopPlayback();
        remainingChirps = this.params.getCount();
        chirpPlayer.setStartFrame(remainingChirps - 1);
        chirpPlayer.getTrack().updateInterval(this.params.getInterval());
        chirpPlayer.setPositionListener(createPlaybackListener());
        chirpPlayer.run();
      } catch (Exception e) {

      }
      return null;
    }
  }

  /**
   * Shuts everything down in order: the params request, the runner thread, the player, and finally
   * the scheduler, whose shutdownNow leaves queued tasks unstarted.
   */
  public void release() {
    stopRpcTask();
    // The runner is stopped before the player it uses is dropped.
    interruptChirpThread();
    releaseChirpPlayer();
    shutdownScheduler();
  }

  public interface CompletionListener {
    void onComplete();
  }

  /**
   * Plays the track, sleeps for the interval and repeats while running. A non-negative repeat
   * count stops it after that many plays, counting 0 as one play; an interrupt stops it at once.
   * Each stop calls the completion listener. For example, repeat count 3 plays three times,
   * decrementing 3 to 2 to 1 to 0 before stopAndNotify.
   */
  public class ChirpRunner implements Runnable {
    private final Object lock = new Object();
    private boolean running;
    private CompletionListener listener;
    private long intervalMs;
    private int repeatCount;

    public ChirpRunner() {
      this(0.03);
    }

    public ChirpRunner(double intervalSeconds) {
      this(intervalSeconds, -1);
    }

    public ChirpRunner(double intervalSeconds, int repeatCount) {
      // Seconds become whole milliseconds by truncation, so 0.03 gives 30 and 2.5 gives 2500.
      this.intervalMs = (long) (1000 * intervalSeconds);
      this.repeatCount = repeatCount;
    }

    private void setRunning(boolean running) {
      synchronized (lock) {
        this.running = running;
      }
    }

    private boolean isRunning() {
      synchronized (lock) {
        return this.running;
      }
    }

    private void stopAndNotify() {
      stop();
      if (listener != null) {
        listener.onComplete();
      }
    }

    public ChirpRunner setIntervalSeconds(double intervalSeconds) {
      this.intervalMs = (long) (1000 * intervalSeconds);
      return this;
    }

    public ChirpRunner setRepeatCount(int repeatCount) {
      this.repeatCount = repeatCount;
      return this;
    }

    /**
     * When called from run on the runner thread, it clears the flag so the loop exits, and it
     * leaves that thread's interrupt flag set.
     */
    public void stop() {
      setRunning(false);
      Thread.currentThread().interrupt();
    }

    public void setListener(CompletionListener listener) {
      this.listener = listener;
    }

    @Override
    public void run() {
      // Every run starts playback from frame 0.
      chirpPlayer.setStartFrame(0);
      setRunning(true);
      while (isRunning()) {
        try {
          chirpPlayer.run();
          // An interrupt during the sleep lands in the catch below, which stops the runner and
          // notifies the listener.
          Thread.sleep(intervalMs);
          // only stop chirper if repeats are set (non-negative repeatCount)
          if (repeatCount > -1) {
            --repeatCount;
            if (repeatCount <= 0) {
              stopAndNotify();
            }
          }
        } catch (InterruptedException e) {
          stopAndNotify();
        }
      }
    }
  }
}
