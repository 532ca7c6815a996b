/*
 * Checks that several objects come back from an Android Parcel through Parceler with the values
 * they went in with: a Configuration with its audio signal and chirp, a bare AudioSignalImpl, a
 * Configuration without a chirp, and a GoldCode.
 */
package de.syralio.assist;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.io.audio.AudioSignalImpl;
import de.syralio.assist.io.audio.ChirpAccessor;
import de.syralio.assist.io.audio.GoldCode;
import de.syralio.assist.io.audio.ChirpPulse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationParcelTest {
    /**
     * Wraps the value with Parceler and writes it together with its class name. The parcel is then
     * rewound to position 0 so the read starts at the front. It is read back with the wrapper's
     * class loader and unwrapped.
     */
    private static Object roundTrip(Object value) {
        Parcelable wrapped = Parcels.wrap(value);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(wrapped, 0);
        parcel.setDataPosition(0);
        Parcelable read = parcel.readParcelable(wrapped.getClass().getClassLoader());
        parcel.recycle();
        return Parcels.unwrap(read);
    }

    @Test
    public void configurationWithItsSignalSurvivesAParcel() {
        Configuration configuration = new Configuration("http://127.0.0.1:8080/", 500, "cookie-7");
        configuration.setAudioSignal(new AudioSignalImpl(17500, 20500, 0.04, 0.25));
        configuration.chirp = new ChirpPulse(18000, 19000, 50, 500);
        Configuration read = (Configuration) roundTrip(configuration);
        assertEquals("http://127.0.0.1:8080/", read.getServerAddress());
        assertEquals("cookie-7", read.getCookie());
        assertEquals(500, read.getPollInterval());
        AudioSignalImpl signal = (AudioSignalImpl) read.getAudioSignal();
        assertEquals(17500, signal.getinitialFrequency(), 0);
        assertEquals(20500, signal.getfinalFrequency(), 0);
        assertEquals(0.04, signal.getPulseDuration(), 0);
        assertEquals(0.25, signal.getInterval(), 0);
        // The gold-code offset and the phases per bit are not constructor arguments, so these
        // lines check that values the signal sets itself also survive the trip.
        assertEquals(0.01, signal.getOffsetGoldcode(), 0);
        assertEquals(16, signal.getPhasePerBit());
        assertTrue(signal.isInitialized());
        assertEquals(19000, ChirpAccessor.getEndFreq(read.getChirp()), 0);
        assertEquals(500, ChirpAccessor.getInterval(read.getChirp()));

        AudioSignalImpl alone = (AudioSignalImpl) roundTrip(new AudioSignalImpl(18000, 22000, 0.05, 0.3));
        assertEquals(22000, alone.getfinalFrequency(), 0);
        assertEquals(8, alone.getPhaseIntermediate(), 0);
        // The two-argument constructor sets no chirp, and that null must survive the trip.
        Configuration empty = (Configuration) roundTrip(new Configuration("http://host/", "c"));
        assertNull(empty.getChirp());

        GoldCode code = new GoldCode(19000, 16, 0.02, 40, AudioSignalImpl.getGoldCodeByIndex(5));
        // GoldCode declares no equals, so the copy is compared by its marshalled bytes.
        assertArrayEquals(marshall(code), marshall(roundTrip(code)));
    }

    private static byte[] marshall(Object value) {
        Parcel parcel = Parcel.obtain();
        // Unlike roundTrip, this writes the wrapper's content directly, without writeParcelable's
        // class-name header.
        Parcels.wrap(value).writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }
}
