/*
 * Holds the result of one cool-down: the number of apps closed, still running and ignored, plus a
 * temperature. It travels between screens as a Parcelable, and the class comment says it is stored
 * as JSON while state is saved.
 */
package com.dorvirel.cooling.master.device.heat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a cool-down, handed to the finish screens as an argument and stored as JSON while
 * the state is saved.
 */
public class CoolerStatus implements Parcelable {

    /**
     * The field names are the JSON keys; CoolDownTest looks for "closedAppsCount" in the saved
     * string.
     */
    public int closedAppsCount;
    public int runningAppsCount;
    public int ignoredAppsCount;
    public float temperature;

    public CoolerStatus() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: three ints, then a float.
     * Changing the order in one method and not the other would mix up the counts.
     */
    protected CoolerStatus(Parcel in) {
        closedAppsCount = in.readInt();
        runningAppsCount = in.readInt();
        ignoredAppsCount = in.readInt();
        temperature = in.readFloat();
    }

    public static final Creator<CoolerStatus> CREATOR = new Creator<CoolerStatus>() {
        @Override
        public CoolerStatus createFromParcel(Parcel in) {
            return new CoolerStatus(in);
        }

        @Override
        public CoolerStatus[] newArray(int size) {
            return new CoolerStatus[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(closedAppsCount);
        dest.writeInt(runningAppsCount);
        dest.writeInt(ignoredAppsCount);
        dest.writeFloat(temperature);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The KilledApps, RunningApplicationList and RunningApplicationIgnoredList accessors read and
     * write the three count fields. They hold plain counts, not lists.
     */
    public int getKilledApps() {
        return closedAppsCount;
    }

    public void setKilledApps(int killedApps) {
        closedAppsCount = killedApps;
    }

    public int getRunningApplicationList() {
        return runningAppsCount;
    }

    public void setRunningApplicationList(int runningApplications) {
        runningAppsCount = runningApplications;
    }

    public int getRunningApplicationIgnoredList() {
        return ignoredAppsCount;
    }

    public void setRunningApplicationIgnoredList(int ignoredApplications) {
        ignoredAppsCount = ignoredApplications;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }
}
