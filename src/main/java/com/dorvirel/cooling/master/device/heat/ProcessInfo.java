/*
 * Builds a map from process id to RunningItem by scanning the numeric entries under /proc, filling
 * each item from that process's status file and the first bytes of its cmdline file. refresh
 * drives the work: for each pid entry it creates an item, calls getProcStatus and then
 * getProcCmdline, and stores the item under its pid. Caught read errors are only logged, so an
 * item can come back with some fields unset. A new map is built on every call, so nothing is kept
 * between refreshes.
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

/**
 * detect current process info
 */
public class ProcessInfo {

    /**
     * Refresh process info list
     */
    @SuppressLint("UseSparseArrays")
    public Map<Integer, RunningItem> refresh(){
        Map<Integer, RunningItem>  runningItems;
        runningItems = new HashMap<Integer, RunningItem>();
        /* Clean current process list */
        runningItems.clear();
        /* Open the root of proc file system */
        File root = new File("/proc");
        // An unreadable or non-directory /proc gives an empty map rather than an error.
        if (root.canRead()==false || root.isDirectory()==false){
            return runningItems;
        }

        /* Iterates all folders */
        File[] files = root.listFiles();
        for (File file : files) {
            String fileName = file.getName();
            // matches() needs the whole name to fit the pattern, so only all-digit entries
            // (process directories) pass, while names like "self" or "meminfo" are skipped.
            if (fileName.matches("^[0-9]*")){
                /* It represents the id of process. */
                Integer pid = Integer.valueOf(fileName);
                /* Register a new item */
                RunningItem item = new RunningItem();
                // The pid must be set before the two readers run, because both build their file
                // paths from it.
                item.setPid(pid);
                /* Get the important info */
                getProcStatus(item);
                /* Read and refresh the details */
                getProcCmdline(item);
                runningItems.put(pid, item);
            }
        }

        return runningItems;
    }

    /**
     * Get process status info
     */
    private void getProcStatus(RunningItem item) {
        // Reads the kernel's per-process status file, whose lines have the form "Key:\tvalue".
        File f = new File("/proc/" + item.getPid() + "/status");
        if (f.isFile() && f.canRead()){
            FileInputStream fis = null;
            InputStreamReader istream = null;
            BufferedReader br = null;
            try {
                fis = new FileInputStream(f);
                istream = new InputStreamReader(fis);
                br = new BufferedReader(istream, 256);
                String sLine;
                while ((sLine = br.readLine())!=null){
                    if (sLine.startsWith("State:\t")){
                        // The value is the text after the last tab, so "State:\tS (sleeping)"
                        // gives "S (sleeping)".
                        item.mStatusState = sLine.substring(sLine.lastIndexOf('\t')+1);
                    }
                    else if (sLine.startsWith("PPid:\t")){
                        // "PPid:\t1" yields 1, the parent process id.
                        item.mStatusPPid = Integer.valueOf(sLine.substring(sLine.lastIndexOf('\t')+1));
                    }
                    else if (sLine.startsWith("Threads:\t")){
                        item.mStatusThreads = Integer.valueOf(sLine.substring(sLine.lastIndexOf('\t')+1));
                    }
                    // Name is checked by its own if rather than the else-if chain; it has its own
                    // prefix, so the result is the same.
                    if (sLine.startsWith("Name:\t")){
                        item.mStatusName = sLine.substring(sLine.lastIndexOf('\t')+1);
                    }
                }
            }catch (FileNotFoundException fe){
                Log.d("TAG", "FileNotFoundException", fe);
            } catch (IOException e) {
                Log.d("TAG", "IOException", e);
            } finally {
                // Readers are closed outermost first, and any failure while closing is ignored so
                // it cannot hide the earlier result.
                try {
                    if (br != null) br.close();
                    if (istream != null) istream.close();
                    if (fis != null) fis.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Joins the non-zero bytes of raw data into a single string.
     *
     * @param bytes raw data
     * @return list holding that string
     */
    private List<String> byteToStrArray(byte[] bytes) {
        int i;
        List<String> strings = new ArrayList<String>(1);
        ByteArrayOutputStream buff = new ByteArrayOutputStream(bytes.length);

        // Every zero byte is dropped, so the NUL-separated arguments of a command line run
        // together, e.g. "app\0-x\0" becomes "app-x", and unused zero padding at the end of the
        // buffer disappears.
        for(i=0; i<bytes.length; i++){
            byte b = bytes[i];
            if (b != 0) {
                buff.write(b);
            }
        }
        try {
            // Bytes are decoded with the platform's default charset, and the list only ever holds
            // this one string.
            strings.add(new String(buff.toByteArray()));
            buff.reset();
            buff.close();
        } catch (IOException e) {
            Log.d("TAG", "IOException", e);
        }
        return strings;
    }

    /**
     * Read information of process
     */
    private void getProcCmdline(RunningItem item) {
        File file = new File("/proc/" + item.getPid() + "/cmdline");
        if (file.isFile() && file.canRead()){
            FileInputStream stream = null;
            try {
                // A single read of at most 256 bytes is made, so longer command lines are cut off.
                byte[] array = new byte[256];
                stream = new FileInputStream(file);
                // read returns -1 when the file is empty, as it is for kernel threads; mCmdline is
                // then set to null instead of a list.
                if (stream.read(array)!=-1){
                    item.mCmdline = byteToStrArray(array);
                } else {
                    item.mCmdline = null;
                }
            }catch (FileNotFoundException fe){
                Log.d("TAG", "FileNotFoundException", fe);
            } catch (IOException e) {
                Log.d("TAG", "IOException", e);
            } finally {
                try {
                    if (stream != null) stream.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
