/*
 * Writes logged lines to files named by the current time, building on an inherited writer. The
 * list overloads set the inherited file and path names and let the parent write and measure the
 * file, while the varargs overload streams strings through a writer the parent opens.
 */
package de.syralio.assist;

import android.content.Context;

import de.syralio.assist.utils.FileWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SyralioFileWriter extends FileWriter {

    SimpleDateFormat dateFormat;

    public SyralioFileWriter(Context context) {
        super(new Builder());
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
    }

    public SyralioFileWriter(Builder builder) {
        super(builder);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
    }

    public void init() {
        Builder builder = new Builder();
        FileWriter fileWriter = builder.build();
    }

    public float writeFile(ArrayList<String> log, String ending) {
        return writeFile(log, ending, "Data");
    }

    /**
     * The name is the current time in the yyyy-MM-dd HH-mm-ss pattern with the ending appended
     * directly, with no separator; both names stay set on the inherited fields after the call.
     */
    public float writeFile(ArrayList<String> log, String ending, String path) {
        fileName = dateFormat.format(new Date()) + ending;
        pathName = path;
        writeFileFromList(log);
        return getFileSize();
    }

    public void writeFile(String fileName, String ending, String... data) {
        // The writer is closed on every path, also when a write fails.
        try (BufferedWriter bufferedWriter = openWriter(fileName, ending)) {
            // Lines are appended exactly as given, so callers must supply any line breaks
            // themselves.
            for (String line : data) {
                bufferedWriter.append(line);
            }
            bufferedWriter.flush();
            bufferedWriter.close();

        } catch (NullPointerException npe)
        {
            npe.printStackTrace();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
