/*
 * An ORMLite row for the logged-in user in the user table. It holds account ids, login details,
 * profile and contact fields, and per-user settings and sync markers such as the last port, the
 * vibrate flag and the message tick. Every column is text. U.user holds the in-memory copy, and
 * logout in MainActivity deletes all rows of this table.
 */
package com.quavavel.peihuo.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 登录用户，本地最多保存一条
 */
@DatabaseTable(tableName = "user")
public class UserEntity {

	/** 数据库自增长主键 **/
	@DatabaseField(generatedId = true)
	private int auto_id;

	/** 聊天账号 **/
	@DatabaseField
	private String user_id;

	/** 用户名 **/
	@DatabaseField
	private String user_name;

	/** 注册手机号 **/
	@DatabaseField
	private String sys_mobile;

	/**
	 * Has a setter but no getter in this class; it is written with the rest of the row.
	 */
	@DatabaseField
	private String password;

	/** 联系人 **/
	@DatabaseField
	private String name;

	/** 公司 **/
	@DatabaseField
	private String company;

	/** 手机 **/
	@DatabaseField
	private String mobile_phone;

	/** 电话 **/
	@DatabaseField
	private String phone;

	@DatabaseField
	private String qq;

	/** 认证标志 **/
	@DatabaseField
	private String authed;

	/** 资料是否完整 yes/no **/
	@DatabaseField
	private String is_complete;

	/** 最近使用的港口编码 **/
	@DatabaseField
	private String last_port;

	/** 最近一次关注的时间 **/
	@DatabaseField
	private String attend_time;

	/** 新消息振动 "1"开 "0"关 **/
	@DatabaseField
	private String msg_voice;

	/** 是否已下载过聊天记录 **/
	@DatabaseField
	private String has_message;

	/** 取新消息的位置 **/
	@DatabaseField
	private String tick;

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

	public String getSys_mobile() {
		return sys_mobile;
	}

	public void setSys_mobile(String sys_mobile) {
		this.sys_mobile = sys_mobile;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getMobile_phone() {
		return mobile_phone;
	}

	public void setMobile_phone(String mobile_phone) {
		this.mobile_phone = mobile_phone;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getAuthed() {
		return authed;
	}

	public void setAuthed(String authed) {
		this.authed = authed;
	}

	public String getIs_complete() {
		return is_complete;
	}

	public void setIs_complete(String is_complete) {
		this.is_complete = is_complete;
	}

	public String getLast_port() {
		return last_port;
	}

	public void setLast_port(String last_port) {
		this.last_port = last_port;
	}

	/**
	 * U.attendTime is a separate static field with the same meaning, so the two can differ.
	 */
	public String getAttend_time() {
		return attend_time;
	}

	public void setAttend_time(String attend_time) {
		this.attend_time = attend_time;
	}

	/**
	 * U.checkNewMsg vibrates for 500 ms only when this is exactly "1". Null or any other value
	 * means no vibration.
	 */
	public String getMsg_voice() {
		return msg_voice;
	}

	public void setMsg_voice(String msg_voice) {
		this.msg_voice = msg_voice;
	}

	public String getHas_message() {
		return has_message;
	}

	public void setHas_message(String has_message) {
		this.has_message = has_message;
	}

	/**
	 * U keeps its own static tick, starting at "0", separate from this field.
	 */
	public String getTick() {
		return tick;
	}

	public void setTick(String tick) {
		this.tick = tick;
	}

}
