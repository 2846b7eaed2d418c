/*
 * Stand-in for JAsioHost's AsioException (com.synthbot.jasiohost): an error the ASIO driver reports.
 */
package com.synthbot.jasiohost;

public class AsioException extends RuntimeException
{
    public AsioException(String message)
    {
        super(message);
    }
}
