/*
 * Holds a serializable scene record made of an id, a name and an int zhi, with plain accessors, an
 * empty constructor and a full one.
 */
package com.ixdabex.EasyDMX;

import java.io.Serializable;

public class Scene implements Serializable{
	/**
	 * Changing this value makes earlier serialized Scene data fail to deserialize.
	 */
	private static final long serialVersionUID = 2L;
	int sceneid;
	String scenename;
	int zhi;
	public Scene() {
		
	}
	public Scene(int sceneid, String scenename, int zhi) {
	
		this.sceneid = sceneid;
		this.scenename = scenename;
		this.zhi = zhi;
	}
	public int getSceneid() {
		return sceneid;
	}
	public void setSceneid(int sceneid) {
		this.sceneid = sceneid;
	}
	public String getScenename() {
		return scenename;
	}
	public void setScenename(String scenename) {
		this.scenename = scenename;
	}
	public int getZhi() {
		return zhi;
	}
	public void setZhi(int zhi) {
		this.zhi = zhi;
	}
	
}
