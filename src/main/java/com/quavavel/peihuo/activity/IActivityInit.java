package com.quavavel.peihuo.activity;

/**
 * activity的初始化接口
 */
public interface IActivityInit {

	/**
	 * 查找控件
	 */
	public void findViews();
	
	/**
	 * 初始化变量
	 */
	public void initVars();
	
	/**
	 * 设置监听
	 */
	public void setListeners();
}
