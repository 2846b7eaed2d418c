/*
 * Stand-in for JAsioHost's AsioDriver (com.synthbot.jasiohost), the Windows-only ASIO host that no
 * registry serves. Only the members DrabeRel.Audio.AsioOutput calls. There is no ASIO on this OS:
 * every entry point fails as the real class does when its native library (jasiohost64.dll) is missing.
 */
package com.synthbot.jasiohost;

import java.util.List;
import java.util.Set;

public class AsioDriver
{
    private static UnsatisfiedLinkError noNativeLibrary()
    {
        return new UnsatisfiedLinkError("no jasiohost64 in java.library.path");
    }

    public static List<String> getDriverNames() { throw noNativeLibrary(); }
    public static AsioDriver getDriver(String driverName) { throw noNativeLibrary(); }
    public static AsioDriver getCurrentDriver() { return null; }
    public static boolean isDriverLoaded() { return false; }

    private AsioDriver() {}

    public AsioDriverState getCurrentState() { return AsioDriverState.UNLOADED; }
    public void returnToState(AsioDriverState state) {}
    public void addAsioDriverListener(AsioDriverListener listener) {}
    public void removeAsioDriverListener(AsioDriverListener listener) {}
    public int getNumChannelsOutput() { return 0; }
    public AsioChannel getChannelOutput(int index) { throw noNativeLibrary(); }
    public int getBufferPreferredSize() { return 0; }
    public void createBuffers(Set<AsioChannel> channels) { throw noNativeLibrary(); }
    public void start() { throw noNativeLibrary(); }
    public double getSampleRate() { return 0; }
}
