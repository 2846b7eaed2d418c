/*
 * Stand-in for JAsioHost's AsioSampleType (com.synthbot.jasiohost): the sample formats AsioOutput writes.
 */
package com.synthbot.jasiohost;

public enum AsioSampleType
{
    /**
     * Lists six ASIO sample types, where the real enum also has 24-bit and 64-bit formats.
     */
    ASIOSTInt16MSB, ASIOSTInt32MSB, ASIOSTFloat32MSB,
    ASIOSTInt16LSB, ASIOSTInt32LSB, ASIOSTFloat32LSB
}
