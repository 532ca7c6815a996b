/*
 * Holds one parameter set, keeping numeric values as strings whose defaults match loadParams'
 * fallbacks.
 */
package de.syralio.assist.chirper.ui;

public class Params
{
    public boolean isLoopEnabled=false, isGcEnabled=false;
    String length ="0.0", freqBegin ="0.0", freqEnd ="0.0", interval="0.0", gcFreq ="0.0"
            , phasePerBit ="0", phaseIntermediate ="0", offset ="0.0", gcIndex="0";

}
