package de.syralio.assist.utils;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Appends text to a file under the external storage root. The file is reopened for every write
 * call.
 */
public class FileWriter {
    private String fileUri;
    protected File file = null;                       /*stores the original file on the device*/
    protected String fileName = "";             /*name of the file*/
    protected String pathName = "";             /*name of the path*/

    public FileWriter(Builder builder) {
        this.fileName = builder.fileName;
        this.pathName = builder.pathName;
    }

    /** This function creates a file */
    private File createFile(String fileName, String dirPath) {
        // dirPath is resolved relative to the external storage root, and mkdirs also creates any
        // missing parent directories.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), dirPath);
        File file = new File(dir, fileName);
        try{
            if (!dir.exists()){
                dir.mkdirs();
                dir.setExecutable(true);
                dir.setReadable(true);
                dir.setWritable(true);
            }
            // Does nothing when the file already exists, so earlier content is kept and later
            // writes append to it.
            file.createNewFile();
        } catch (IOException exc){
            exc.printStackTrace();
        }
        return file;
    }

    /** Opens a new BufferedWriter for save data on external storage */
    protected BufferedWriter openWriter(String fileName, String dirPath) {
        BufferedWriter output = null;
        try{
            // Updates the file field, so getFile and getFileSize report the last opened file.
            file = createFile(fileName, dirPath);
            java.io.FileWriter outWriter = new java.io.FileWriter(file, true);	/* The true will append the new data */
            output = new BufferedWriter(outWriter);
        } catch (IOException e){
            e.printStackTrace();
        }
        // Null when opening failed; callers must check before writing.
        return output;
    }

    public File getFile(){
        return file;
    }

    /** This function return the actual size of the file*/
    public float getFileSize() {
        if (file != null) {
            // Long division happens before the float conversion, giving whole kilobytes, e.g. 1500
            // bytes yields 1.0.
            float size = file.length() / 1024;
            return size;
        } else
            return 0;
    }

    public String getFileUri() {
        return fileUri;
    }

    /** Writes a string in the file */
    public void writeFile(String data){
        // The writer is closed on every path, also when a write fails.
        try (BufferedWriter output = openWriter(fileName, pathName)) {
            if( output == null){
                return;
            }
            output.append(data);
            output.flush();
            output.close();
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    /** Writes a list of strings in the file */
    public void writeFileFromList(ArrayList<String> data){
        // The writer is closed on every path, also when a write fails.
        try (BufferedWriter output = openWriter(fileName, pathName)) {
            if( output == null){
                return;
            }
            // Strings are written back to back with no separator, so each entry must carry its own
            // line break.
            for(int i = 0; i< data.size(); i++) {
                output.append(data.get(i));
            }
            output.flush();
            output.close();
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    public static class Builder {
        private String uri = "";
        private String fileName = "";
        private String pathName = "";

        public FileWriter build(){
            return new FileWriter(this);
        }

        public Builder setFileName(String fileName){
            this.fileName = fileName;
            return this;
        }

        public Builder setPathName(String pathName){
            this.pathName = pathName;
            return this;
        }

        public Builder setUri(String uri){
            this.uri = uri;
            return this;
        }
    }
}
