/*
 * Saves a sample buffer as a WAV file on a background thread. start hands one write job to a
 * single-thread executor and then shuts the executor down, so the thread ends after that job. The
 * job calls writeWavFile directly rather than through AsyncTask.execute. writeWavFile creates a
 * timestamp-named file, writes the 44-byte RIFF header by hand in little-endian order, and then
 * appends the samples. The listener is read on the worker thread when the write finishes, so it
 * has to be set before start. It receives true and the file name, or false and an empty string.
 */
package de.syralio.assist.chirper;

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
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Writes one sample buffer as a mono 16-bit PCM WAV file under Syralio/wav on external storage,
 * using a single background thread.
 */
public class AudioLogger {

    /**
     * Because start shuts this executor down, a second start on the same instance has its job
     * rejected by the executor.
     */
    ScheduledThreadPoolExecutor executor;
    private short[] data;
    /**
     * Only getPath uses this field. createFile builds the same directory on its own.
     */
    private File path = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), "Syralio/wav");
    private int sampleRate;
    private AudioLoggerListener listener;

    public AudioLogger(int sampleRate, short[] data) {
        this.sampleRate = sampleRate;
        this.data = data;
        this.executor = new ScheduledThreadPoolExecutor(1);
    }

    private File createFile() {
        // Names have one-second resolution. A second write in the same second reuses the existing
        // file, which FileOutputStream then truncates and overwrites.
        String fileName = getDate();

        File file = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), "Syralio/wav");
        File fileWav = new File(file, fileName + "Ultrasonic.wav");

        try {
            if (!file.exists()) {
                // Permission flags are set only when the directory is newly created.
                file.mkdirs();
                file.setExecutable(true);
                file.setReadable(true);
                file.setWritable(true);
            }
            fileWav.createNewFile();
        } catch (IOException e) {
            // A failure here is only printed. If the file really can't be opened, the
            // FileOutputStream below fails too, and that failure is reported to the listener.
            e.printStackTrace();
        }

        return fileWav;
    }

    public static String getDate() {
        Date date = new Date();
        // Hyphens replace colons so the timestamp can be used in a file name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        return sdf.format(date);
    }

    private void writeInt(final DataOutputStream output, final int value) throws IOException {
        // DataOutputStream.write(int) keeps only the low 8 bits, so this writes the lowest byte
        // first. For example, 36 is written as the bytes 24 00 00 00 in hex.
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    private void writeShort(final DataOutputStream output, final short value) throws IOException {
        // Same little-endian scheme as writeInt, over two bytes.
        output.write(value >> 0);
        output.write(value >> 8);
    }

    private void writeString(final DataOutputStream output, final String value) throws IOException {
        for (int i = 0; i < value.length(); i++) {
            // Each char's low byte is written, which gives one byte per character for the ASCII
            // chunk tags.
            output.write(value.charAt(i));
        }
    }

    protected void writeWavFile(int sampleRate, short[] shortData) {

        File wavFile;
        wavFile = createFile();
        // The stream is closed on every path.
        try (DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(wavFile))) {
            writeString(dataOutputStream, "RIFF");
            // RIFF size is the 36 header bytes after this field plus the data bytes. For example,
            // 1000 samples give 2036.
            writeInt(dataOutputStream, shortData.length * 2 + 36);
            writeString(dataOutputStream, "WAVE");
            writeString(dataOutputStream, "fmt ");
            // The fmt chunk length is 16. The format tag 1 marks PCM, followed by a channel count
            // of 1.
            writeInt(dataOutputStream, 16);
            writeShort(dataOutputStream, (short) 1);
            writeShort(dataOutputStream, (short) 1);
            writeInt(dataOutputStream, sampleRate);
            // Byte rate is rate × 1 channel × 2 bytes, so 48000 Hz gives 96000. Block align is 2
            // and bits per sample is 16.
            writeInt(dataOutputStream, sampleRate * 2);
            writeShort(dataOutputStream, (short) 2);
            writeShort(dataOutputStream, (short) 16);
            writeString(dataOutputStream, "data");
            // Data chunk size in bytes: two per sample.
            writeInt(dataOutputStream, shortData.length * 2);

            short[] writeBuffer = shortData;

            ByteBuffer byteBuffer = ByteBuffer.allocate(writeBuffer.length * 2);
            // WAV stores samples little-endian. ByteBuffer defaults to big-endian, so the order
            // must be set before any putShort.
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            for (short s : writeBuffer) {
                byteBuffer.putShort(s);
            }
            dataOutputStream.flush();
            dataOutputStream.write(byteBuffer.array());
        } catch (IOException e) {
            if (listener != null) {
                // On failure no name is passed. On success only the file name is passed, and
                // getPath supplies the directory.
                listener.onEvent(false, "");
            }
            return;
        }
        Log.v("AudioSignal", "WAV done writing file");
        if (listener != null) {
            listener.onEvent(true, wavFile.getName());
        }
    }

    public String getPath() {
        if (path != null) {
            return path.getAbsolutePath();
        }
        return "";
    }

    public AudioLogger setListener(AudioLoggerListener listener) {
        this.listener = listener;
        return this;
    }

    public AudioLogger start() {

        final FileWorkerAsyncTask task = new FileWorkerAsyncTask();

        Thread service = new Thread(new Runnable() {
            @Override
            public void run() {
                task.writeInBackground(null);
            }
        });

        // The task body runs directly on the executor thread, so AsyncTask's own execute machinery
        // is not involved.
        this.executor.execute(new Runnable() {
            public void run() {
                task.writeInBackground();
            }
        });
        // The thread ends once the write is done.
        this.executor.shutdown();

        return this;
    }

    public interface AudioLoggerListener {
        /**
         * Called on the worker thread, not on the thread that called start.
         */
        void onEvent(boolean success, String path);
    }

    protected class FileWorkerAsyncTask extends AsyncTask<Void, Void, Void> {
        protected Void writeInBackground(Void... unused) {
            writeWavFile(sampleRate, data);
            return (null);
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Forwards to writeInBackground, so the same write runs whether the task is driven by
            // AsyncTask or called directly.
            return writeInBackground(unused);
        }
    }
}
