package de.syralio.assist.estimation;

/**
 * Statistics of the tracked path; it holds nothing yet.
 */
public class StatsAccumulator {
}
