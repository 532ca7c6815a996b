package de.syralio.assist.estimation;

/**
 * Sampling state of the position tracker; it holds nothing yet.
 */
public class Sampler {
}
