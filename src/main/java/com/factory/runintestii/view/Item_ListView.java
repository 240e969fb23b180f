/*
 * A serializable holder for one item's values, which lets a count map travel between activities in
 * intent extras. Its setters store values as given, with no checks; setMap keeps the caller's own
 * map reference.
 */
package com.factory.runintestii.view;

import java.io.Serializable;
import java.util.Map;

public class Item_ListView implements Serializable {
	private String action="";
	/**
	 * Changes the caller makes to the map show through here. The map must be serializable, such as
	 * a HashMap, for this object to be put in an intent.
	 */
	private Map<Integer, Integer> map;
	private int cycleNum;
	private String  timeOneCycle="";
	private boolean  RunAlone;
	private boolean  BackGround;
	private String   nameStr="";
	private boolean support;
	/**
	 * Unlike the other fields this one is public, so it can be set directly as well as through
	 * setParameter.
	 */
	public String parameter="";
	private String commentAction="";
	private int    commentConfig;
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	
	public Map<Integer, Integer> getMap() {
		return map;
	}
	public void setMap(Map<Integer, Integer> map) {
		 this.map = map;
	}
	public int getCycleNum() {
		return cycleNum;
	}
	public void setCycleNum(int cycleNum) {
		this.cycleNum = cycleNum;
	}
	public boolean isRunAlone() {
		return RunAlone;
	}
	
	public void setRunAlone(boolean runAlone) {
		RunAlone = runAlone;
	}
	 
	public void setBackGround(boolean backGround) {
		BackGround = backGround;
	}
	
	public boolean isBackGround() {
		return BackGround;
	}
	
	public void setNameStr(String nameStr) {
		this.nameStr = nameStr;
	}
	public boolean isSupport() {
		return support;
	}
	public void setSupport(boolean support) {
		this.support = support;
	}
	public String getParameter() {
		return parameter;
	}
	public void setParameter(String parameter) {
		this.parameter = parameter;
	}
	public String getTimeOneCycle() {
		return timeOneCycle;
	}
	public void setTimeOneCycle(String timeOneCycle) {
		this.timeOneCycle = timeOneCycle;
	}
}
