/*
 * Stand-in for JAsioHost's AsioDriverState (com.synthbot.jasiohost): the ASIO driver life cycle.
 */
package com.synthbot.jasiohost;

public enum AsioDriverState
{
    UNLOADED, LOADED, INITIALIZED, PREPARED, RUNNING
}
