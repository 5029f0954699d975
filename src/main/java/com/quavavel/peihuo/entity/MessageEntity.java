/*
 * An ORMLite row for one chat message in the message table. It holds both parties, the text, the
 * time as text, a read flag and the system it belongs to. U.checkNewMsg inserts these through a
 * DAO inside a savepoint.
 */
package com.quavavel.peihuo.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 聊天消息
 */
@DatabaseTable(tableName = "message")
public class MessageEntity {

	/** 数据库自增长主键 **/
	@DatabaseField(generatedId = true)
	private int auto_id;

	/** 服务器消息编号：0 发送中，-1 发送失败 **/
	@DatabaseField
	private long msg_id;

	/** 对话另一方的聊天账号 **/
	@DatabaseField
	private String user_id;

	/** 对话另一方的名称 **/
	@DatabaseField
	private String user_name;

	/** 发送方 **/
	@DatabaseField
	private String from;

	/** 接收方 **/
	@DatabaseField
	private String to;

	/** 内容 **/
	@DatabaseField
	private String content;

	/** 时间，单位秒 **/
	@DatabaseField
	private String time;

	/** 对话主题 **/
	@DatabaseField
	private String remark;

	/** "1"未读 "0"已读 **/
	@DatabaseField
	private String is_read;

	/** 所属系统 **/
	@DatabaseField
	private String sys_id;

	public long getMsg_id() {
		return msg_id;
	}

	public void setMsg_id(long msg_id) {
		this.msg_id = msg_id;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	/**
	 * The sender's chat id. U.checkNewMsg looks it up in the contacts' chatID column to find
	 * senders it does not know yet.
	 */
	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Kept as text, so callers must convert it before doing any arithmetic.
	 */
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setIs_read(String is_read) {
		this.is_read = is_read;
	}

	public void setSys_id(String sys_id) {
		this.sys_id = sys_id;
	}

}
