/*
 * Maps a row of the ORMLite table "subscribegroup": one port within a system, with the unread
 * message count of the subscriptions under that port. Fields are public and the accessors only
 * pass them through.
 */
package com.quavavel.peihuo.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 订阅组类
 */
@DatabaseTable(tableName = "subscribegroup")
public class SubscribeGroupEntity {

	/** 数据库自增长主键 **/
	@DatabaseField(generatedId = true)
	private Integer auto_id;
	
	/** 港口编号 **/
	@DatabaseField
	public String PortCode;
	
	/** 港口名称 **/
	@DatabaseField
	public String PortName;
	
	/** 港口所属系统 **/
	@DatabaseField
	public String System_id;
	
	/** 当前港口订阅下的未读消息数 **/
	@DatabaseField
	public String UnReadInfoCount;

	public Integer getAuto_id() {
		return auto_id;
	}

	public void setAuto_id(Integer auto_id) {
		this.auto_id = auto_id;
	}

	public String getPortCode() {
		return PortCode;
	}

	public void setPortCode(String portCode) {
		PortCode = portCode;
	}

	public String getPortName() {
		return PortName;
	}

	public void setPortName(String portName) {
		PortName = portName;
	}

	public String getSystem_id() {
		return System_id;
	}

	public void setSystem_id(String system_id) {
		System_id = system_id;
	}

	/**
	 * The count is kept as text, so callers must parse it before doing arithmetic, and it may be
	 * null.
	 */
	public String getUnReadInfoCount() {
		return UnReadInfoCount;
	}

	public void setUnReadInfoCount(String unReadInfoCount) {
		UnReadInfoCount = unReadInfoCount;
	}
	
}
