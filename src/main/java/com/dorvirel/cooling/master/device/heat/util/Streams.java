/*
 * Closes a RandomAccessFile and swallows any exception, including the one a null argument raises.
 */
package com.dorvirel.cooling.master.device.heat.util;

import java.io.RandomAccessFile;

public class Streams {

    public static void close(RandomAccessFile stream) {
        try {
            stream.close();
        } catch (Exception e) {
            // ignored
        }
    }
}
