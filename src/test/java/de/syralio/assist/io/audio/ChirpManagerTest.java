/*
 * Drives ChirpManager under Robolectric against a local PositioningServer that serves the
 * LocatingClient.hall() data. The tests check when chirps play, how the audio signal is rebuilt
 * for new params, and how getSingleChirp and getParams requests to the server behave. Each test
 * gets a fresh server on a free port and a Configuration pointed at it, and the server is stopped
 * after every test. Tests edit the shared data object to change what the server replies, and they
 * poll with await where the work runs on other threads.
 */
package de.syralio.assist.io.audio;

import de.syralio.assist.Configuration;
import de.syralio.assist.LocatingClient;
import de.syralio.assist.io.listener.StatusListener;
import de.syralio.assist.io.net.rpc.result.ChirpParamImpl;
import de.syralio.standin.PositioningServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static de.syralio.assist.io.audio.AudioSignalTest.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChirpManagerTest {
    /**
     * Data the server answers from. Tests edit it, for example by removing singleChirp keys, and
     * later replies are expected to change with it.
     */
    private JSONObject data;
    private PositioningServer server;
    private Configuration configuration;

    @Before
    public void startServer() throws Exception {
        data = LocatingClient.hall();
        // Port 0 lets the server pick any free port, and server.address() reports the port it got.
        server = new PositioningServer(data, 0);
        configuration = new Configuration(server.address());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The status listener drops every status, so tests read state only through the manager's
     * getters.
     */
    private ChirpManager manager(ChirpParamImpl params) {
        return new ChirpManager(configuration, null, RuntimeEnvironment.getApplication(), new StatusListener() {
            @Override
            public void onStatus(int status) {
            }
        }, params);
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), then asserts the condition once more. A
     * condition that turns true only after the last sleep still passes, and a timeout fails with
     * the given message.
     */
    private static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.call());
    }

    @Test
    public void playsTheLoginChirpAndRebuildsOnNewParams() throws Exception {
        ChirpParamImpl login = new ChirpParamImpl(data.getJSONObject("chirpParams"));
        ChirpManager manager = manager(login);
        // Handing back the very object the manager was built with does not start playing.
        manager.updateParams(login);
        assertFalse(manager.isPlaying());
        // the same params again, parsed anew, are known and start the chirp loop
        manager.updateParams(new ChirpParamImpl(data.getJSONObject("chirpParams")));
        assertTrue(manager.isPlaying());
        // The same signal instance is checked again after the params change below, so it is
        // expected to be rebuilt in place.
        AudioSignalImpl signal = (AudioSignalImpl) configuration.getAudioSignal();
        assertTrue(signal.goldCodeEnabled);
        // The expected length is 960 plus the 0.3 less 0.02 span counted at 48000 per second.
        assertEquals(960 + (int) ((0.3 - 0.02) * 48000), signal.getTrackLength());

        // New params keep the loop running and rebuild the signal: 24000 is 0.5 × 48000, and the
        // gold code flag goes off.
        manager.updateParams(params(0.05, 17000, 21000, 0.5, 0, false));
        assertTrue(manager.isPlaying());
        assertFalse(signal.goldCodeEnabled);
        assertEquals(24000, signal.getTrackLength());

        // Muting stops playing and unmuting resumes it without new params.
        manager.setMuted(true);
        assertTrue(manager.isMuted());
        assertFalse(manager.isPlaying());
        manager.setMuted(false);
        assertTrue(manager.isPlaying());
        // After release nothing plays.
        manager.release();
        assertFalse(manager.isPlaying());
    }

    @Test
    public void zeroIntervalRunsTheSingleChirpCycle() throws Exception {
        // The constructor and the update get two separately built but equal param objects, and
        // that pair starts the loop.
        final ChirpManager manager = manager(params(0.02, 18000, 20000, 0, 0, false));
        manager.updateParams(params(0.02, 18000, 20000, 0, 0, false));
        await("the server's two chirps every 0.5 s play", () -> manager.isPlaying());
        // Exactly one getSingleChirp call was made for the cycle.
        assertEquals(1, server.calls("getSingleChirp"));
        // the minimum buffer of a zero interval, then 0.5 s more
        assertEquals(1920 + 24000, configuration.getAudioSignal().getTrackLength());
        manager.release();
    }

    @Test
    public void singleChirpErrorsEndOrRetryTheCycle() throws Exception {
        // Without count, the manager cannot read the server's singleChirp reply and asks again, at
        // least three times within await's 5 s.
        data.getJSONObject("singleChirp").remove("count");
        ChirpManager manager = manager(params(0.02, 18000, 20000, 0, 0, false));
        manager.updateParams(params(0.02, 18000, 20000, 0, 0, false));
        await("an unreadable reply is asked again", () -> server.calls("getSingleChirp") >= 3);
        // With no singleChirp at all, the server answers with an RPC error, which ends the cycle.
        data.remove("singleChirp");
        int before = server.calls("getSingleChirp");
        Thread.sleep(500);
        // Ints go to the double overload of assertEquals, so a delta of 1 accepts anything from
        // before to before + 2 and allows for a call already under way.
        assertEquals("an RPC error ends the cycle", before + 1, server.calls("getSingleChirp"), 1);
        int after = server.calls("getSingleChirp");
        Thread.sleep(300);
        // No further call comes in the next 0.3 s.
        assertEquals(after, server.calls("getSingleChirp"));
        manager.release();
    }

    @Test
    public void paramsRequestAndRepeatedChirps() throws Exception {
        // sendRpcData gives the manager a cookie and restartRpcRequest asks the server with
        // getParams. The server's chirpParams then replace the constructor's params, which shows
        // in the track length.
        final ChirpManager manager = manager(params(0.02, 18000, 20000, 0.1, 0, false));
        manager.sendRpcData("cookie-1");
        manager.restartRpcRequest();
        await("the server's params are taken", () -> configuration.getAudioSignal().getTrackLength() == 960 + (int) ((0.3 - 0.02) * 48000));
        assertEquals(1, server.calls("getParams"));
        // an endless loop handed over to a counted one tells its own listener, not the new one
        final CountDownLatch ended = new CountDownLatch(1), done = new CountDownLatch(1);
        // A count of -1 loops until it is replaced. chirpRunner is private, so reflection is used
        // to wait until its loop runs before the hand-over.
        manager.startChirpWithListener(0.05, -1, () -> ended.countDown());
        Object runner = ReflectionHelpers.getField(manager, "chirpRunner");
        await("the loop runs", () -> ReflectionHelpers.callInstanceMethod(runner, "isRunning"));
        manager.startChirpWithListener(0.05, 3, () -> done.countDown());
        // The endless loop's listener fires at the hand-over while the counted loop's listener is
        // still pending. That one fires after its three chirps.
        assertTrue(ended.await(2, TimeUnit.SECONDS));
        assertEquals(1, done.getCount());
        assertTrue(done.await(2, TimeUnit.SECONDS));
        // a request that brings no result leaves the manager working
        manager.handleRpcParams(null);
        manager.reset();
        assertFalse(manager.isMuted());
        manager.release();
    }
}
