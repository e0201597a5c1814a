/*
 * Builds a snapshot of running processes by scanning the numeric entries of /proc. For each PID it
 * reads status for the name, state, parent PID and thread count, and cmdline for the command, then
 * stores an AppItem keyed by that PID. Fields stay at their defaults (null or 0) when a file can't
 * be read. The map is empty when /proc is not a readable directory.
 */
package com.dorvirel.cooling.master.device.heat;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProcessListReader {

    @SuppressLint("UseSparseArrays")
    public static Map<Integer, AppItem> listProcesses() {
        Map<Integer, AppItem> procMap = new HashMap<>();
        procMap.clear();
        AppItem proc;
        File dir = new File("/proc");
        if (!dir.canRead() || !dir.isDirectory()) {
            return procMap;
        }

        File[] files = dir.listFiles();
        for (File f : files) {
            String name = f.getName();
            // matches needs the whole name to be digits, so entries such as self or meminfo are
            // skipped.
            if (!name.matches("^[0-9]*")) {
                continue;
            }
            Integer pid = Integer.valueOf(name);
            proc = new AppItem();
            proc.pid = pid;

            // Read process status, and set latest status of the above result process
            File status = new File("/proc/" + proc.pid + "/status");
            if (status.isFile() && status.canRead()) {
                FileInputStream in = null;
                InputStreamReader fReader = null;
                BufferedReader bReader = null;
                try {
                    in = new FileInputStream(status);
                    fReader = new InputStreamReader(in);
                    bReader = new BufferedReader(fReader, 256);
                    String line;
                    while ((line = bReader.readLine()) != null) {
                        // Each value is the text after the last tab. For example, "PPid:\t1" gives
                        // 1 and "State:\tS (sleeping)" gives "S (sleeping)".
                        if (line.startsWith("State:\t")) {
                            proc.state = line.substring(line.lastIndexOf('\t') + 1);
                        } else if (line.startsWith("PPid:\t")) {
                            proc.parentPid = Integer.valueOf(line.substring(line.lastIndexOf('\t') + 1));
                        } else if (line.startsWith("Threads:\t")) {
                            proc.threadCount = Integer.valueOf(line.substring(line.lastIndexOf('\t') + 1));
                        }
                        // This is checked separately from the chain above; a Name line matches
                        // none of those prefixes anyway.
                        if (line.startsWith("Name:\t")) {
                            proc.processName = line.substring(line.lastIndexOf('\t') + 1);
                        }
                    }
                } catch (FileNotFoundException ignored) {
                    Log.d("TAG", "FileNotFoundException", ignored);
                } catch (IOException ignored) {
                    Log.d("TAG", "IOException", ignored);
                } finally {
                    // The readers are closed outermost first, and any exception during closing is
                    // ignored.
                    try {
                        if (bReader != null) {
                            bReader.close();
                        }
                        if (fReader != null) {
                            fReader.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            // Read cmdline
            File cmd = new File("/proc/" + proc.pid + "/cmdline");
            if (cmd.isFile() && cmd.canRead()) {
                FileInputStream in = null;
                try {
                    // Only the first 256 bytes are read, so longer command lines are cut off.
                    // Bytes past the read count stay zero.
                    byte[] bytes = new byte[256];
                    in = new FileInputStream(cmd);
                    // read returns -1 for an empty cmdline, which leaves cmdline null.
                    if (in.read(bytes) != -1) {
                        proc.cmdline = parseCmdline(bytes);
                    } else {
                        proc.cmdline = null;
                    }
                } catch (FileNotFoundException ignored) {
                    Log.d("TAG", "FileNotFoundException", ignored);
                } catch (IOException ignored) {
                    Log.d("TAG", "IOException", ignored);
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            // put procInfo to process map
            procMap.put(pid, proc);
        }
        return procMap;
    }

    /**
     * Copies the first 256 bytes but drops every zero byte, so NUL-separated arguments run
     * together. For example, "app\0-x\0" becomes "app-x". The array must hold at least 256 bytes,
     * and the result always has exactly one element.
     */
    private static List<String> parseCmdline(byte[] b) {
        List<String> arrayList = new ArrayList<>(1);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
        for (int i = 0; i < 256; i++) {
            if (b[i] != 0) {
                baos.write(b[i]);
            }
        }
        try {
            // Decoded with the platform default charset.
            arrayList.add(new String(baos.toByteArray()));
            baos.reset();
            baos.close();
        } catch (IOException ignored) {
            android.util.Log.d("TAG", "IOException", ignored);
        }
        return arrayList;
    }
}
