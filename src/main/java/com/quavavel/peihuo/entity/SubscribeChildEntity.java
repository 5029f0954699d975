/*
 * Maps a row of the ORMLite table "subscribechild": one saved subscription with its title, its
 * category group, its port and system, and an unread count. Fields are public and the accessors
 * pass values through, so a null column reads as null. Column names are the field names as
 * written, such as SaveID and UnReadInfoCount.
 */
package com.quavavel.peihuo.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 订阅子类
 */
@DatabaseTable(tableName = "subscribechild")
public class SubscribeChildEntity {
	/** 数据库自增长主键 **/
	@DatabaseField(generatedId = true)
	private Integer auto_id;
	
	/** 订阅编号 **/
	@DatabaseField
	public String SaveID;
	
	/** 订阅名称 **/
	@DatabaseField
	public String SaveTitle;
	
	/** 分组编号 **/
	@DatabaseField
	public String CategoryID;
	
	/** 分组名称 **/
	@DatabaseField
	public String CategoryName;
	
	/** 未读消息数 **/
	@DatabaseField
	public int UnReadInfoCount;
	
	/** 港口编码 **/
	@DatabaseField
	public String PortCode;
	
	/** 港口名称 **/
	@DatabaseField
	public String PortName;
	
	/** 订阅所属系统 **/
	@DatabaseField
	public String System_id;

	/**
	 * Integer rather than int, so a new object starts with null here until ORMLite assigns the id
	 * on create.
	 */
	public Integer getAuto_id() {
		return auto_id;
	}

	public void setAuto_id(Integer auto_id) {
		this.auto_id = auto_id;
	}

	public String getSaveID() {
		return SaveID;
	}

	public void setSaveID(String saveID) {
		SaveID = saveID;
	}

	public String getSaveTitle() {
		return SaveTitle;
	}

	public void setSaveTitle(String saveTitle) {
		SaveTitle = saveTitle;
	}

	public String getCategoryID() {
		return CategoryID;
	}

	public void setCategoryID(String categoryID) {
		CategoryID = categoryID;
	}

	public String getCategoryName() {
		return CategoryName;
	}

	public void setCategoryName(String categoryName) {
		CategoryName = categoryName;
	}

	/**
	 * The count is an int here, so a missing value reads 0, while the group table keeps its count
	 * as a String.
	 */
	public int getUnReadInfoCount() {
		return UnReadInfoCount;
	}

	public void setUnReadInfoCount(int unReadInfoCount) {
		UnReadInfoCount = unReadInfoCount;
	}

	public String getPortCode() {
		return PortCode;
	}

	public void setPortCode(String portCode) {
		PortCode = portCode;
	}

	public String getSystem_id() {
		return System_id;
	}

	public void setSystem_id(String system_id) {
		System_id = system_id;
	}

	public String getPortName() {
		return PortName;
	}

	public void setPortName(String portName) {
		PortName = portName;
	}

}
