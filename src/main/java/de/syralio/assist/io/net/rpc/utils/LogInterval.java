package de.syralio.assist.io.net.rpc.utils;

/**
 * Class for regularizing log entries by their time of creation.
 */
@Deprecated
public class LogInterval {

    /**
     * Starting at Long.MIN_VALUE makes the first doLog() return true for any non-negative
     * interval.
     */
    long lastLogTime = Long.MIN_VALUE;
    int interval;
    public final String tag;

    public LogInterval(String tag, int interval) {
        this.tag = tag;
        this.interval = interval;
    }

    /**
     * Check whether the interval has passed since the last logged entry.
     *
     * @return true if logging is due; the current time is then stored as last log time.
     */
    public boolean doLog() {
        // interval is in milliseconds. After logging at 5000 with interval 1000, the next entry is
        // allowed from 6000 on.
        if (System.currentTimeMillis() >= lastLogTime + interval) {
            lastLogTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }
}
