/*
 * Maps one row of the ORMLite table "category" to an object, keyed by a generated integer id and
 * tagged with a port code so that rows of different ports can share one table. Each string getter
 * returns "" in place of null.
 */
package com.quavavel.peihuo.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 分类
 */
@DatabaseTable(tableName = "category")
public class CategoryEntity {
	
	/**
	 * ORMLite fills this in when the row is created, so a new object leaves it at 0.
	 */
	@DatabaseField(generatedId = true)
	private int auto_id;
	
	/** 分类编号 **/
	@DatabaseField
	private String category_id;
	
	/** 分类名称 **/
	@DatabaseField
	private String category_name;
	
	/** 港口编码，用于区分不同港口的数据 **/
	@DatabaseField
	private String port_code;

	public int getAuto_id() {
		return auto_id;
	}

	public void setAuto_id(int auto_id) {
		this.auto_id = auto_id;
	}

	public String getCategory_id() {
		return category_id==null?"":category_id;
	}

	public void setCategory_id(String category_id) {
		this.category_id = category_id;
	}

	public String getCategory_name() {
		return category_name==null?"":category_name;
	}

	public void setCategory_name(String category_name) {
		this.category_name = category_name;
	}

	public synchronized String getPort_code() {
		return port_code==null?"":port_code;
	}

	public synchronized void setPort_code(String port_code) {
		this.port_code = port_code;
	}

}
