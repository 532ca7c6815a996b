/*
 * Runs the reference-station script through bash to start a station with a clock offset and to
 * stop it, and computes the clock that station keeps. The constructor blocks until the start
 * command exits, and it takes the first line the script prints as the station's address. stop is
 * static, so cleanup can run without an instance.
 */
package de.syralio.telocatesyncmodule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Instant;

/**
 * Starts and stops the stand-in reference station (stubs/reference-station.sh) in its network
 * namespace, and tells its clock.
 */
public class ReferenceStationRun {
    static final String SCRIPT = "stubs/reference-station.sh";
    final double offset;
    final String address;

    /**
     * The script's stderr goes to the test's own, and exactly one line of stdout is read. A
     * nonzero exit or no line throws IOException, so every instance has an address.
     */
    ReferenceStationRun(double offset) throws IOException, InterruptedException {
        this.offset = offset;
        Process start = new ProcessBuilder("bash", SCRIPT, "start", "target/classes", Double.toString(offset))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        address = new BufferedReader(new InputStreamReader(start.getInputStream())).readLine();
        if (start.waitFor() != 0 || address == null) {
            throw new IOException("the reference station did not start");
        }
    }

    /**
     * Local epoch time in seconds plus the offset. For example, 1000.25 s local with offset
     * -3600.25 gives -2600.0.
     */
    double clock() {
        Instant now = Instant.now();
        return now.getEpochSecond() + now.getNano() / 1e9 + offset;
    }

    /**
     * Waits for the stop command with all streams inherited. Its exit status is not read.
     */
    static void stop() throws IOException, InterruptedException {
        new ProcessBuilder("bash", SCRIPT, "stop").inheritIO().start().waitFor();
    }
}
