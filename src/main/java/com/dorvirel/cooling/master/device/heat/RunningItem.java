/*
 * Holds one running-process entry for display: label, icon, package, pid, size and a checked flag
 * with accessors, plus public process-status fields that have no accessors.
 */
package com.dorvirel.cooling.master.device.heat;

import android.graphics.drawable.Drawable;

import java.util.List;

public class RunningItem implements Comparable<String>{

	private CharSequence label;
	private Drawable icon;
	private boolean chk;
	private String pak;
	private int Pid;
	private int size;
	public boolean isIgnored;
	public List<String> mCmdline = null;
	public String  mProcessName = null;
	public String  mStatusName = null;
	public int     mStatusPPid = 0;
	public String  mStatusState = null;
	public int     mStatusThreads = 0;

	
	public RunningItem()
	{
	}
	
	public RunningItem(CharSequence label, String pak, Drawable icon,
			boolean chk, int pid, int size) {
		super();
		this.label = label;
		this.pak = pak;
		this.icon = icon;
		this.chk = chk;
		Pid = pid;
		this.size = size;
	}

	/**
	 * Concatenating with an empty string turns a null label into the text "null", so this always
	 * returns a non-null String, which the label comparator relies on.
	 */
	public String getLabel() {
		return "" + label;
	}

	public void setLabel(CharSequence label) {
		this.label = label;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	
	public boolean isChk() {
		return chk;
	}

	public void setChk(boolean chk) {
		this.chk = chk;
	}

	public String getPak() {
		return pak;
	}

	public void setPak(String pak) {
		this.pak = pak;
	}

	public int getPid() {
		return Pid;
	}

	public void setPid(int pid) {
		Pid = pid;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * Compares the label text against a plain String name rather than another RunningItem; a null
	 * label compares as "null".
	 */
	@Override
	public int compareTo(String labelName) {
		return (""+label).compareTo(labelName);
	}
}
