/*
 * Maps a row of the ORMLite table "contact" to a serializable object. It holds a customer's name,
 * contact person, company, phone numbers and chat identifiers, tagged by the system the row
 * belongs to. Every accessor is synchronized on the instance, so a value set on one thread is seen
 * by a get on another. Each string getter returns "" in place of null, so an unset column reads as
 * empty text.
 */
package com.quavavel.peihuo.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 联系人 
 */
@DatabaseTable(tableName = "contact")
public class ContactEntity implements Serializable {

	/**
	 * Generated by ORMLite on insert, and kept in serialized copies because the field is not
	 * transient.
	 */
	@DatabaseField(generatedId = true)
	private int auto_id;
	
	/** 客户名称 **/
	@DatabaseField
	private String customer;
	
	/** 联系人 **/
	@DatabaseField
	private String contact;
			
	/** 公司 **/
	@DatabaseField
	private String company;
	
	@DatabaseField
	private String mobile;
	
	@DatabaseField
	private String telephone;
	
	@DatabaseField
	private String qq;
	
	@DatabaseField
	private String chatID;
	
	@DatabaseField
	private String authen;
	
	/** 所属系统 **/
	@DatabaseField
	private String sys_id;

	/**
	 * Unlike the string getters this has no empty default, so an object not yet saved reads 0.
	 */
	public synchronized int getAuto_id() {
		return auto_id;
	}

	public synchronized void setAuto_id(int auto_id) {
		this.auto_id = auto_id;
	}

	public synchronized String getCustomer() {
		return customer==null?"":customer;
	}

	public synchronized void setCustomer(String customer) {
		this.customer = customer;
	}

	public synchronized String getContact() {
		return contact==null?"":contact;
	}

	public synchronized void setContact(String contact) {
		this.contact = contact;
	}

	public synchronized String getCompany() {
		return company==null?"":company;
	}

	public synchronized void setCompany(String company) {
		this.company = company;
	}

	public synchronized String getMobile() {
		return mobile==null?"":mobile;
	}

	public synchronized void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public synchronized String getTelephone() {
		return telephone==null?"":telephone;
	}

	public synchronized void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public synchronized String getQq() {
		return qq==null?"":qq;
	}

	public synchronized void setQq(String qq) {
		this.qq = qq;
	}

	public synchronized String getChatID() {
		return chatID==null?"":chatID;
	}

	public synchronized void setChatID(String chatID) {
		this.chatID = chatID;
	}

	public synchronized String getAuthen() {
		return authen==null?"":authen;
	}

	public synchronized void setAuthen(String authen) {
		this.authen = authen;
	}

	public synchronized String getSys_id() {
		return sys_id==null?"":sys_id;
	}

	public synchronized void setSys_id(String sys_id) {
		this.sys_id = sys_id;
	}
	
}
