/*
 * Holds the settings the locating service runs with: server address, poll interval, cookie, audio
 * signal and chirp. All constructors chain down to the four-argument one, so each gets a non-null
 * AudioSignalImpl unless one is passed in. The chirp is never set by a constructor and stays null
 * unless Configuration$$Parcelable fills it. The fields are package-private and are read and
 * written directly by Configuration$$Parcelable.
 */
package de.syralio.assist;

import de.syralio.assist.data.Login;
import de.syralio.assist.io.audio.AudioSignal;
import de.syralio.assist.io.audio.AudioSignalImpl;
import de.syralio.assist.io.audio.ChirpPulse;
import de.syralio.assist.io.net.rpc.RPC;

import org.jetbrains.annotations.NotNull;
import org.parceler.Parcel;

@Parcel
public class Configuration implements RPC {
    public static final String MESSAGE_KEY = "Config";
    AudioSignalImpl audioSignal;
    String cookie;
    ChirpPulse chirp;
    long pollInterval;
    String serverAddress;

    public Configuration() {
        this("http://", "");
    }

    public Configuration(@NotNull String serverAddress) {
        // Stores 300 as given; it does not go through the seconds-to-milliseconds conversion that
        // setPollInterval applies.
        this(serverAddress, 300L, "");
    }

    public Configuration(@NotNull String serverAddress, long pollInterval, @NotNull AudioSignalImpl audioSignal, String cookie) {
        this.serverAddress = serverAddress;
        this.pollInterval = pollInterval;
        this.audioSignal = audioSignal;
        this.cookie = cookie;
    }

    public Configuration(@NotNull String serverAddress, long pollInterval, String cookie) {
        this(serverAddress, pollInterval, new AudioSignalImpl(), cookie);
    }

    public Configuration(@NotNull String serverAddress, String cookie) {
        this(serverAddress, 300, cookie);
    }

    public AudioSignal getAudioSignal() {
        return this.audioSignal;
    }

    public ChirpPulse getChirp() {
        return this.chirp;
    }

    @Override
    public String getCookie() {
        return this.cookie;
    }

    public long getPollInterval() {
        return this.pollInterval;
    }

    @Override
    public String getServerAddress() {
        return this.serverAddress;
    }

    public void setAudioSignal(AudioSignalImpl audioSignal) {
        this.audioSignal = audioSignal;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    // Interval is given in seconds and stored in milliseconds.
    public void setPollInterval(double seconds) {
        // Example: 1.5 seconds becomes 1500; the cast truncates, so 0.0005 becomes 0.
        this.pollInterval = (long) (seconds * 1000.0d);
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * Takes the cookie and interval from the login; the interval passes through setPollInterval
     * and so is converted from seconds.
     */
    public void updateParams(Login login) {
        setCookie(login.getCookie());
        setPollInterval(login.getPollInterval());
    }
}
