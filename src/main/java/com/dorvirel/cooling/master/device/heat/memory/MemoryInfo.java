/*
 * Reads total device memory from the first line of /proc/meminfo, which gives the value in kB, and
 * returns it in bytes.
 */
package com.dorvirel.cooling.master.device.heat.memory;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public final class MemoryInfo {
    public Context context;

    public MemoryInfo(Context context) {
        this.context = context;
    }

    public static long getTotalMemory() {
        int result;
        try {
            FileReader freader = new FileReader("/proc/meminfo");
            BufferedReader br = new BufferedReader(freader, 8192);
            // Splits a line such as "MemTotal:  3882124 kB" into MemTotal:, 3882124 and kB, so
            // fields[1] is the kB count.
            String[] fields = br.readLine().split("\\s+");
            br.close();
            result = 0;
            try {
                result = Integer.parseInt(fields[1]);
            } catch (Exception e) {
                // keep 0 when the first line carries no parsable value
            }
        } catch (IOException e) {
            // -1 means the file could not be opened or read, which is distinct from 0 for a line
            // with no parsable number.
            return -1;
        }
        // The multiplication is done in long: 3882124 kB gives 3,975,294,976 bytes, more than an
        // int can hold.
        return (long) result * 1024;
    }
}
