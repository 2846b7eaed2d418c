/*
 * Stand-in for JAsioHost's AsioChannel (com.synthbot.jasiohost): one ASIO output channel.
 * Only the members DrabeRel.Audio.AsioOutput calls; never handed out, since no ASIO driver loads here.
 */
package com.synthbot.jasiohost;

import java.nio.ByteBuffer;

public class AsioChannel
{
    private AsioChannel() {}

    public String getChannelName() { return null; }
    public AsioSampleType getSampleType() { return AsioSampleType.ASIOSTFloat32LSB; }
    public ByteBuffer getByteBuffer() { return ByteBuffer.allocate(0); }
}
