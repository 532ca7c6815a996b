package de.syralio.assist.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Collects lines in memory and writes them to a file on a background thread, either on demand or
 * once the active buffer exceeds the set size.
 */
public class SyralioLogger {
    private DoubleBuffer collection = new DoubleBuffer();
    private FileWriter fileWriter;
    private FileWriter.Builder fileWriterBuilder;
    private int size = 10000;
    private boolean allowAutoWriting = false;
    /**
     * Read and written only through synchronized accessors, because WriteTask restores it from the
     * executor thread.
     */
    private boolean autoWriteAllowed = false;
    ArrayList<String> pendingLines = new ArrayList<>();

    private boolean isReady;

    // One thread, so writes run one after another and never swap the buffers under each other.
    private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);

    public SyralioLogger(){
        init();
        isReady = true;
    }

    /**
     * Retrieve auto writing allowance from lock protected variable.
     * @return  bool  If auto writing is allowed or not.
     */
    private synchronized boolean autoWriteAllowed(){
        return autoWriteAllowed;
    }

    public static String getDate(){
        // Fields run from year down to seconds, so file names built from it sort in time order.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        return dateFormat.format(new Date());
    }

    /**
     * Initialization with default values.
     */
    private void init(){
        setFileName(getDate()+"_data.log");
        /* Automatically writing should not be allowed unless it 
           is being set via setLoggerBufferSize(size) */
        setIsAutoWriteAllowed(false);
        // Auto writing stays off until setLoggerBufferSize gets a positive size.
        allowAutoWriting = false;
    }

    /**
     * Set auto writing allowance using synchronization to
     * make the variable usage thread safe.
     * @param isAllowed  If it is allowed to write to disk once
     *                   buffer size is full.
     */
    private synchronized void setIsAutoWriteAllowed(boolean isAllowed){
        autoWriteAllowed = isAllowed;
    }

    private void setupFileWriter(){
        fileWriter = this.fileWriterBuilder.build();
    }

    private void setupFileWriterBuilder(){
        if(this.fileWriterBuilder == null){
            this.fileWriterBuilder = new FileWriter.Builder();
        }
    }

    public void append(String appendable){
        collection.addLine(appendable);
        if(autoWriteAllowed() && collection.size() > size){
            // Switched off before scheduling so further appends cannot queue a second write;
            // WriteTask switches it back on when done.
            setIsAutoWriteAllowed(false);
            writeToDisk();
        }
    }

    /**
     * Fast appendance.
     * @param appendable  ArrayList composed of strings.
     */
    public void append(ArrayList<String> appendable){
        collection.addLines(appendable);
        if(autoWriteAllowed() && collection.size() > size){
            setIsAutoWriteAllowed(false);
            writeToDisk();
        }
    }

    /**
     * Fast appendance of a short array. Makes the conversion to string itself.
     * @param source     One-dimensional short array.
     * @param readStart  Index to read from in the array.
     * @param readEnd    Maximal read index.
     */
    public void appendBuffer(short[] source, int readStart, int readEnd){
        // readEnd is exclusive. Each value becomes its own entry followed by a space, e.g. {3, -4}
        // gives "3 " and "-4 ".
        pendingLines.ensureCapacity(readEnd);
        for(int i = readStart; i < readEnd; i++){
            pendingLines.add(source[i] + " ");
        }
        append(pendingLines);
        // addLines copies the entries, so the reused list can be emptied here.
        pendingLines.clear();
    }

    public float getFileSize(){
        if(fileWriter != null) return fileWriter.getFileSize();
        else return 0;
    }

    public boolean isReady(){
        return isReady;
    }

    public SyralioLogger setFileName(String filename){
        setupFileWriterBuilder();
        this.fileWriterBuilder.setFileName(filename);

        return this;
    }

    public SyralioLogger setLoggerBufferSize(int size){
        this.size = size;
        // A size of zero or below turns auto writing off.
        allowAutoWriting = (size > 0);
        setIsAutoWriteAllowed(allowAutoWriting);
        return this;
    }

    public SyralioLogger setPathName(String pathname){
        setupFileWriterBuilder();
        this.fileWriterBuilder.setPathName(pathname);

        return this;
    }

    public int size(){
        return collection.size();
    }

    public void writeToDisk(){
        // Stays false until WriteTask has finished.
        isReady = false;
        scheduler.schedule(new WriteTask(), 0, TimeUnit.SECONDS);
    }

    private class DoubleBuffer{
        private ArrayList<String>[] buffers = new ArrayList[]{
                new ArrayList<String>(), new ArrayList<String>()
        };
        private int activeIndex = 0;
        private ArrayList<String> snapshot;
        private final Object lock = new Object();


        private synchronized int getInactiveIndex(){
            return (activeIndex + 1) % 2;
        }

        private synchronized void swapBuffers(){
            activeIndex = (++activeIndex) % 2;
        }

        public void clearInactive(){
            int inactiveIdx = getInactiveIndex();
            buffers[inactiveIdx].clear();
        }

        /**
         * Thread safe addition, loads data into the buffer.
         * @param line  String to append
         */
        public void addLine(String line){
            synchronized (lock){
                buffers[activeIndex].add(line);
            }
        }

        public void addLines(ArrayList<String> lines){
            synchronized (lock){
                buffers[activeIndex].addAll(lines);
            }
        }

        /**
         * Current size of the currently active buffer.
         * @return number of lines in the active buffer
         */
        public int size(){
            synchronized (lock){
                return buffers[activeIndex].size();
            }
        }

        public ArrayList<String> takeSnapshot(){
            // After the swap, new lines go to the other buffer, and the inactive index points at
            // the buffer that was just filled. The swap holds the lock that appends take.
            synchronized (lock){
                swapBuffers();
                snapshot = buffers[getInactiveIndex()];
            }

            return snapshot;
        }
    }

    private class WriteTask implements Runnable{

        @Override
        public void run() {
            if(collection != null){

                ArrayList<String> snapshot = collection.takeSnapshot();
                if(snapshot != null){
                    // The writer is built on the first write, so file and path names set before
                    // then are used.
                    if(fileWriter == null) setupFileWriter();

                    if(fileWriter != null) fileWriter.writeFileFromList(snapshot);
                }

                // Empties the written buffer so it starts empty when it becomes active again after
                // the next swap.
                collection.clearInactive();
                setIsAutoWriteAllowed(allowAutoWriting);

            }

            isReady = true;
        }
    }
}
