/*
 * Saves 16-bit mono PCM samples as a timestamped WAV file in a GoldCodes folder on external
 * storage. The constructor stores the sample rate and the array reference, then starts an
 * AsyncTask at once. The header and data are therefore written off the calling thread, and the
 * caller should leave the array unchanged afterwards.
 */
package de.syralio.assist.io.audio;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GoldCodeWriter {

    private int sampleRate;
    private short[] samples;

    public GoldCodeWriter(int sampleRate, short[] samples) {
        this.sampleRate = sampleRate;
        this.samples = samples;
        // Writing starts here. There is no callback, and completion shows only as the log line at
        // the end of writeWav.
        new WriteWavTask().execute();
    }

    private File createOutputFile() {
        Date now = new Date();
        java.text.SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        String time = dfs.format(now);
        File dir = new File(Environment.getExternalStorageDirectory()
                .getAbsoluteFile(), "GoldCodes");
        File file = new File(dir, "goldcode" + time + ".wav");
        // An IOException here is only printed. The File is returned regardless, and writeWav tries
        // to open it anyway.
        try {
            if (!dir.exists()) {
                dir.mkdirs();
                dir.setExecutable(true);
                dir.setReadable(true);
                dir.setWritable(true);
            }
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }


    private void writeWav(int sampleRate, short[] samples) {
        int totalAudioLen;
        File file = createOutputFile();

        // The stream is closed on every path.
        try (DataOutputStream output = new DataOutputStream(new FileOutputStream(file))) {
            totalAudioLen = samples.length * 2;
            writeString(output, "RIFF"); // chunk id
            // The 44-byte header has 36 bytes after this field before the data starts, hence 36
            // plus the data length.
            writeInt(output, 36 + (totalAudioLen)); // chunk size
            writeString(output, "WAVE"); // format
            writeString(output, "fmt "); // subchunk 1 id
            writeInt(output, 16); // subchunk 1 size
            writeShort(output, (short) 1); // audio format (1 = PCM)
            writeShort(output, (short) 1); // number of channels
            writeInt(output, sampleRate); // sample rate
            writeInt(output, (sampleRate * 2)); // byte rate
            writeShort(output, (short) 2); // block align
            writeShort(output, (short) 16); // bits per sample
            writeString(output, "data"); // subchunk 2 id
            writeInt(output, (samples.length * 2)); // subchunk 2 size
            ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2);
            // PCM data is little-endian like the header fields, so the sample 0x1234 is stored as
            // bytes 34 12.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            for (short s : samples) {
                buffer.putShort(s);
            }
            output.flush();
            output.write(buffer.array());

        } catch (IOException e) {
            // write errors are ignored
        }
        // Logged even when writing failed, because IOExceptions are swallowed above.
        Log.v("AudioSignal", "WAV done writing file");

    }


    /**
     * DataOutputStream.write(int) keeps only the low 8 bits, so this emits the int little-endian.
     * For example, 48000 (0xBB80) becomes 80 BB 00 00.
     */
    private void writeInt(final DataOutputStream output, final int value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    private void writeString(final DataOutputStream output, final String value) throws IOException {
        // Each char contributes only its low byte, so only ASCII tags such as RIFF are written as
        // intended.
        for (int i = 0; i < value.length(); i++) {
            output.write(value.charAt(i));
        }
    }

    private void writeShort(final DataOutputStream output, final short value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
    }

    private class WriteWavTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            writeWav(sampleRate, samples);
            return null;
        }

    }
}
