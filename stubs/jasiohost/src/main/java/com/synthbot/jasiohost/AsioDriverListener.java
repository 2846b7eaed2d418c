/*
 * Stand-in for JAsioHost's AsioDriverListener (com.synthbot.jasiohost): the driver's callbacks,
 * as DrabeRel.Audio.AsioOutput implements them.
 */
package com.synthbot.jasiohost;

import java.util.Set;

public interface AsioDriverListener
{
    void bufferSwitch(long sampleTime, long samplePosition, Set<AsioChannel> activeChannels);
    void sampleRateDidChange(double sampleRate);
    void resetRequest();
    void resyncRequest();
    void bufferSizeChanged(int bufferSize);
    void latenciesChanged(int inputLatency, int outputLatency);
}
