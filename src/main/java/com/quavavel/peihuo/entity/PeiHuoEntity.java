/*
 * An ORMLite row for one freight listing in the peihuo table. It holds the listing id, the
 * creation time, the category, the title, the publisher's contact details and chat id, the port
 * and the collect status, plus a UI flag for whether the row is expanded in a list. The fields are
 * public and also have accessors. Every value is stored as text, numbers and flags included.
 * U.updatePeihuo holds one of these while it is being edited.
 */
package com.quavavel.peihuo.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 配货信息。原生 select * 按列序号读取，字段顺序即表的列顺序
 */
@DatabaseTable(tableName = "peihuo")
public class PeiHuoEntity {

	/** 数据库自增长主键 **/
	@DatabaseField(generatedId = true)
	private int auto_id;

	/** 列表中是否展开 "1"展开 **/
	@DatabaseField
	public String Unfold;

	/** 信息ID **/
	@DatabaseField
	public String InfoID;

	/** 创建时间 **/
	@DatabaseField
	public String CreateTime;

	/** 分类ID **/
	@DatabaseField
	public String CategoryID;

	/** 分类名称 **/
	@DatabaseField
	public String CategoryName;

	/** 标题 **/
	@DatabaseField
	public String Title;

	/** 客户名称 **/
	@DatabaseField
	public String Customer;

	/** 联系人 **/
	@DatabaseField
	public String Contact;

	/** 公司 **/
	@DatabaseField
	public String Company;

	/** 手机 **/
	@DatabaseField
	public String Mobile;

	/** 电话 **/
	@DatabaseField
	public String Telephone;

	@DatabaseField
	public String QQ;

	/** 认证标志 **/
	@DatabaseField
	public String Authen;

	/** 发布人聊天账号 **/
	@DatabaseField
	public String ChatID;

	/** 港口编码 **/
	@DatabaseField
	public String PortCode;

	/** 港口名称 **/
	@DatabaseField
	public String PortName;

	/** 收藏状态 "0"已收藏 "1"未收藏 "2"未知 **/
	@DatabaseField
	public String IsCollect;

	/**
	 * The generated key is private and has only this setter, unlike the public fields.
	 */
	public void setAuto_id(int auto_id) {
		this.auto_id = auto_id;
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

	/**
	 * Kept as text. U formats server CreateTime values with the pattern yyyy/MM/dd HH:mm:ss.
	 */
	public String getCreateTime() {
		return CreateTime;
	}

	public void setCreateTime(String createTime) {
		CreateTime = createTime;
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

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public void setCustomer(String customer) {
		Customer = customer;
	}

	public String getContact() {
		return Contact;
	}

	public void setContact(String contact) {
		Contact = contact;
	}

	public String getCompany() {
		return Company;
	}

	public void setCompany(String company) {
		Company = company;
	}

	public void setMobile(String mobile) {
		Mobile = mobile;
	}

	public void setTelephone(String telephone) {
		Telephone = telephone;
	}

	public void setQQ(String qQ) {
		QQ = qQ;
	}

	public String getAuthen() {
		return Authen;
	}

	public void setAuthen(String authen) {
		Authen = authen;
	}

	public String getChatID() {
		return ChatID;
	}

	public void setChatID(String chatID) {
		ChatID = chatID;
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

	/**
	 * The three states are text values, so compare them as strings, not numbers.
	 */
	public void setIsCollect(String isCollect) {
		IsCollect = isCollect;
	}

}
