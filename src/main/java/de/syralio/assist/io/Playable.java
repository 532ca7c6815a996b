package de.syralio.assist.io;

/**
 * A task that executors run or schedule.
 */
public interface Playable extends Runnable {
}
