/*
 * Maps a row of the ORMLite table "port" with a port's code, name, sea area, area id and two text
 * flags for "mine" and "usual", and string getters return "" in place of null. is_save has no
 * DatabaseField, so it is neither stored nor loaded and starts as true on every new object.
 */
package com.quavavel.peihuo.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "port")
public class PortEntity {
	
	/**
	 * Generated by ORMLite when the row is created.
	 */
	@DatabaseField(generatedId = true)
	private int auto_id;
	
	/** 海域编号 **/
	@DatabaseField
	private String sea_area;
	
	/** 港口编号**/
	@DatabaseField
	private String port_code;
	
	/** 港口名称 **/
	@DatabaseField
	private String port_name;
	
	/** 是否是我的港口 **/
	@DatabaseField
	private String is_my;
	
	/** 是否经常走 **/
	@DatabaseField
	private String is_usual;
	
	/** 地区id **/
	@DatabaseField
	private int area_id;
	
	/** 是否能保存，默认都是能保存的 **/
	private boolean is_save=true;

	public int getAuto_id() {
		return auto_id;
	}

	public void setAuto_id(int auto_id) {
		this.auto_id = auto_id;
	}

	public String getSea_area() {
		return sea_area==null?"":sea_area;
	}

	public void setSea_area(String sea_area) {
		this.sea_area = sea_area;
	}

	public String getPort_code() {
		return port_code==null?"":port_code;
	}

	public void setPort_code(String port_code) {
		this.port_code = port_code;
	}

	public String getPort_name() {
		return port_name==null?"":port_name;
	}

	public void setPort_name(String port_name) {
		this.port_name = port_name;
	}

	public String getIs_my() {
		return is_my==null?"":is_my;
	}

	public void setIs_my(String is_my) {
		this.is_my = is_my;
	}

	public synchronized boolean getIs_save() {
		return is_save;
	}

	public synchronized void setIs_save(boolean is_save) {
		this.is_save = is_save;
	}

	/**
	 * area_id is an int column, so an unset area reads 0 rather than "".
	 */
	public synchronized int getArea_id() {
		return area_id;
	}

	public synchronized void setArea_id(int area_id) {
		this.area_id = area_id;
	}

	/**
	 * The usual flag is stored as text like is_my, so callers compare strings, while is_save is a
	 * real boolean.
	 */
	public synchronized String getIs_usual() {
		return is_usual==null?"":is_usual;
	}

	public synchronized void setIs_usual(String is_usual) {
		this.is_usual = is_usual;
	}
	
	
}
