/*
 * Maps a row of the ORMLite table "collect" that records one info item for a port and system, with
 * the time it was added. The fields are public and the accessors only pass them through, so a null
 * column comes back as null, unlike entities here whose getters return "".
 */
package com.quavavel.peihuo.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "collect")
public class CollectEntity {

	/** 数据库自增长主键 **/
	@DatabaseField(generatedId = true)
	private Integer auto_id;
	
	/** 信息编号 **/
	@DatabaseField
	public String InfoID;
	
	/** 港口编号 **/
	@DatabaseField
	public String PortCode;
	
	/** 添加时间 **/
	@DatabaseField
	public String CreateTime;
	
	/** 所属系统 **/
	@DatabaseField
	public String System_id;
	
	
	/**
	 * Like the other columns here, its column name is the field name as written, since no
	 * columnName is set.
	 */
	@DatabaseField
	public String Unfold;

	public Integer getAuto_id() {
		return auto_id;
	}

	public void setAuto_id(Integer auto_id) {
		this.auto_id = auto_id;
	}

	public String getUnfold() {
		return Unfold;
	}

	public void setUnfold(String unfold) {
		Unfold = unfold;
	}

	public String getInfoID() {
		return InfoID;
	}

	public void setInfoID(String infoID) {
		InfoID = infoID;
	}

	public String getPortCode() {
		return PortCode;
	}
	
	public String getCreateTime() {
		return CreateTime;
	}

	public void setCreateTime(String createTime) {
		CreateTime = createTime;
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
	
	
}
