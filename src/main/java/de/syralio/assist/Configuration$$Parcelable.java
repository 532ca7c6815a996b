/*
 * Wraps a Configuration so Android can pass it through a Parcel, with writing and reading done in
 * one fixed field order. writeToParcel writes a presence marker and then hands off to
 * writeConfiguration, which writes the chirp (with its own marker), the poll interval, the audio
 * signal (with its own marker), the cookie and the server address. The Parcel constructor mirrors
 * that sequence through readConfiguration, readChirp and readAudioSignal. A Parcel carries no
 * field names, so every write and its matching read must keep the same position and type. Fields
 * with no accessor methods are copied by name through Parceler's InjectionUtil.
 */
package de.syralio.assist;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.io.audio.AudioSignalAccessor;
import de.syralio.assist.io.audio.AudioSignalImpl;
import de.syralio.assist.io.audio.ChirpAccessor;
import de.syralio.assist.io.audio.ChirpPulse;

import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;

public class Configuration$$Parcelable implements Parcelable, ParcelWrapper<Configuration> {

    /**
     * Android finds this static field by name when it rebuilds instances; createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final ConfigurationParcelCreator CREATOR = new ConfigurationParcelCreator();
    private Configuration configuration;

    public Configuration$$Parcelable(Parcel parcel) {
        // A value of -1 means writeToParcel found a null configuration and no fields follow;
        // writeToParcel writes 1 otherwise.
        this.configuration = parcel.readInt() == -1 ? null:readConfiguration(parcel);
    }

    public Configuration$$Parcelable(Configuration configuration) {
        this.configuration = configuration;
    }

    private Configuration readConfiguration(Parcel parcel) {
        Configuration configuration;
        configuration = new Configuration();
        // Presence marker: -1 means the chirp was null and none of its four values follow.
        configuration.chirp = (parcel.readInt() == -1) ? null:readChirp(parcel);
        configuration.pollInterval =parcel.readLong();
        // The audio signal's marker comes after the poll interval, matching the position
        // writeConfiguration gives it.
        configuration.audioSignal = (parcel.readInt() == -1) ? null:readAudioSignal(parcel);
        configuration.cookie =parcel.readString();
        configuration.serverAddress =parcel.readString();
        return configuration;
    }

    private void writeConfiguration(Configuration configuration, Parcel parcel, int flags) {
        boolean hasChirp = null!= configuration.chirp;
        // Written as 1 or -1, but the reader only tests for -1, so any other value counts as
        // present.
        parcel.writeInt(((hasChirp)? 1:-1 ));
        if (hasChirp) {
            writeChirp(configuration.chirp, parcel, flags);
        }
        parcel.writeLong(configuration.pollInterval);
        boolean hasAudioSignal = null!= configuration.audioSignal;
        parcel.writeInt(((hasAudioSignal)? 1:-1 ));
        if (hasAudioSignal) {
            writeAudioSignal(configuration.audioSignal, parcel, flags);
        }
        parcel.writeString(configuration.cookie);
        parcel.writeString(configuration.serverAddress);
    }

    /**
     * Writes 14 values in exactly the order readAudioSignal reads them. The first four become the
     * AudioSignalImpl constructor arguments, and the rest are set afterwards.
     */
    private void writeAudioSignal(AudioSignalImpl audioSignalImpl, Parcel parcel, int flags) {
        parcel.writeDouble(AudioSignalAccessor.getInitialFrequency(audioSignalImpl));
        parcel.writeDouble(AudioSignalAccessor.getFinalFrequency(audioSignalImpl));
        parcel.writeDouble(AudioSignalAccessor.getPulseDuration(audioSignalImpl));
        parcel.writeDouble(AudioSignalAccessor.getInterval(audioSignalImpl));
        parcel.writeDouble(AudioSignalAccessor.getOffsetGoldcode(audioSignalImpl));
        parcel.writeInt(AudioSignalAccessor.getPhaseIntermediate(audioSignalImpl));
        // Booleans travel as ints, 1 or 0, and the reader treats only 1 as true.
        parcel.writeInt((AudioSignalAccessor.isInitialized(audioSignalImpl))? 1 : 0);
        // lastLoops is read through reflection by its field name, so renaming that field breaks
        // this line at run time, not at compile time.
        parcel.writeInt((int) InjectionUtil.getField(int.class,AudioSignalImpl.class, audioSignalImpl,"lastLoops"));
        parcel.writeInt(AudioSignalAccessor.getBufferSize(audioSignalImpl));
        parcel.writeInt((int) InjectionUtil.getField(int.class,AudioSignalImpl.class, audioSignalImpl,"lastLoopsDelay"));
        parcel.writeString(AudioSignalAccessor.getBitsequence(audioSignalImpl));
        parcel.writeDouble(AudioSignalAccessor.getFrequencyGoldcode(audioSignalImpl));
        parcel.writeInt((AudioSignalAccessor.isGoldCodeEnabled(audioSignalImpl))? 1 : 0);
        parcel.writeInt(AudioSignalAccessor.getPhasePerBit(audioSignalImpl));
    }

    private void writeChirp(ChirpPulse chirpPulse, Parcel parcel, int flags) {
        parcel.writeDouble(ChirpAccessor.getStartFreq(chirpPulse));
        parcel.writeDouble(ChirpAccessor.getEndFreq(chirpPulse));
        parcel.writeDouble(ChirpAccessor.getPulseDuration(chirpPulse));
        // The chirp interval is a long, unlike the double interval of the audio signal, and
        // readChirp reads it back with readLong to match.
        parcel.writeLong(ChirpAccessor.getInterval(chirpPulse));
    }

    private ChirpPulse readChirp(Parcel parcel) {
        double startFreq =parcel.readDouble();
        double endFreq =parcel.readDouble();
        double pulseDuration =parcel.readDouble();
        long interval =parcel.readLong();
        return new ChirpPulse(startFreq, endFreq, pulseDuration, interval);
    }

    private AudioSignalImpl readAudioSignal(Parcel parcel) {
        double initialFrequency =parcel.readDouble();
        double finalFrequency =parcel.readDouble();
        double pulseDuration =parcel.readDouble();
        double interval =parcel.readDouble();
        // The four values read so far feed the constructor; each later read must follow the write
        // order in writeAudioSignal.
        AudioSignalImpl audioSignalImpl= new AudioSignalImpl(initialFrequency, finalFrequency, pulseDuration, interval);
        AudioSignalAccessor.setOffsetGoldcode(audioSignalImpl, parcel.readDouble());
        AudioSignalAccessor.setPhaseIntermediate(audioSignalImpl, parcel.readInt());
        AudioSignalAccessor.setInitialized(audioSignalImpl, parcel.readInt()==1);
        InjectionUtil.setField(AudioSignalImpl.class, audioSignalImpl, "lastLoops", parcel.readInt());
        AudioSignalAccessor.setBufferSize(audioSignalImpl, parcel.readInt());
        InjectionUtil.setField(AudioSignalImpl.class, audioSignalImpl, "lastLoopsDelay", parcel.readInt());
        AudioSignalAccessor.setBitsequence(audioSignalImpl, parcel.readString());
        AudioSignalAccessor.setFrequencyGoldcode(audioSignalImpl, parcel.readDouble());
        AudioSignalAccessor.setGoldCodeEnabled(audioSignalImpl, parcel.readInt()==1);
        AudioSignalAccessor.setPhasePerBit(audioSignalImpl, parcel.readInt());
        return audioSignalImpl;
    }

    @Override
    public Configuration getParcel() {
        return this.configuration;
    }

    @Override
    public int describeContents() {
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes the same -1/1 marker that the Parcel constructor tests before it reads any
        // fields.
        if (null == this.configuration) {
            parcel .writeInt( -1 );
        } else {
            parcel .writeInt( 1 );
            writeConfiguration(this.configuration, parcel, flags);
        }
    }

    public static final class ConfigurationParcelCreator implements Creator<Configuration$$Parcelable> {
        @Override()
        public Configuration$$Parcelable createFromParcel(Parcel parcel) {
            return new Configuration$$Parcelable(parcel);
        }

        @Override()
        public Configuration$$Parcelable[] newArray(int size) {
            return new Configuration$$Parcelable[size];
        }
    }

}
