/*
 * Runs a client app's side against a local PositioningServer as a Robolectric test, started from
 * main through JUnitCore so that Robolectric builds the Android environment the test needs. main
 * hands the optional data-file path to locate through a system property, because JUnitCore creates
 * the test itself and passes no arguments. locate builds the server and a client that prints each
 * callback, lets a ServiceHost provide LocatingService, and then drives LocatingServiceControl
 * through start, pause, resume and stop. Each control step that asks Android to start or stop the
 * service is followed by host.run, and each wait goes through await, which runs the main loop that
 * delivers the callbacks.
 */
package de.syralio.assist;

import de.syralio.assist.data.Position;
import de.syralio.assist.io.ServiceListeners.TelolibMessage;
import de.syralio.standin.PositioningServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static de.syralio.assist.LocatingClient.await;

/**
 * Example: a client app's part (ServiceListener, LocatingServiceControl) against the stand-in
 * positioning server serving a data file (first argument, default the tests' hall). It prints each
 * position and message, pauses, resumes and stops. Run with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class LocatingExample {
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("syralio.example.data", args[0]);
        }
        // The exit status is the number of failed tests, so it is 0 only when locate passed.
        System.exit(JUnitCore.runClasses(LocatingExample.class).getFailureCount());
    }

    @Test
    public void locate() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(
                System.getProperty("syralio.example.data", "src/test/resources/standin/hall.json"))), StandardCharsets.UTF_8));
        PositioningServer server = new PositioningServer(data, 0);
        LocatingClient client = new LocatingClient() {
            @Override
            public void onDevicePosition(Position position) {
                super.onDevicePosition(position);
                System.out.printf("position x %.2f y %.2f z %.2f sigma %.2f%n", position.getX(), position.getY(), position.getZ(), position.getSigma());
            }

            @Override
            public void onMessage(TelolibMessage message) {
                super.onMessage(message);
                if (message != null) {
                    System.out.println("message " + message.getMessageType() + " " + message.getMessageCode() + " "
                            + (message.getJSONObject() != null ? message.getJSONObject() : message.getMessage()));
                }
            }
        };
        ServiceHost host = new ServiceHost();
        host.provide(LocatingService.class);
        // The data file's password goes into the settings singleton before the start, so the
        // service's first login uses it.
        LocatingServiceSettings.getInstance().RPCPwd = data.getString("password");
        LocatingServiceControl control = new LocatingServiceControl(RuntimeEnvironment.getApplication(),
                new ServiceListener(client, RuntimeEnvironment.getApplication()));
        control.setServerAddress(server.address());
        control.startLocatingService();
        // Under Robolectric a start request only queues an intent; this run creates the service
        // and delivers its start command.
        host.run();
        // The result is not checked, so the example goes on even if fewer than four positions
        // arrived in 15 seconds.
        await(15, () -> client.positions.size() >= 4);
        System.out.println("-- pause");
        control.pause();
        // A condition that never holds makes await simply run the main loop for one second while
        // the service is paused.
        await(1, () -> false);
        System.out.println("-- resume");
        control.resume();
        // Captured after resume into a local so the lambda below has a fixed count to compare
        // against.
        int seen = client.positions.size();
        await(10, () -> client.positions.size() >= seen + 2);
        System.out.println("-- stop");
        control.stopLocatingService();
        // This run picks up the queued stop request and destroys the service.
        host.run();
        await(2, () -> client.stopped > 0);
        server.stop();
    }
}
