/*
 * Holds one parsed update-check response: the header result code, where 0 means success, and the
 * server version string, which the handler parses as an integer. It also holds the download URL,
 * the description text and the update mode string.
 */
package com.norsarix.utils;

public class VersionInfo {
	private int isSuccess;		// 是否成功	0 成功
	private String app_ver; 	//app_ver 版本号
	private String app_url; // 下载链接
	private String app_desc; // 更新描述
	private String is_update; // 是否要更新： 不升级 0 ， 升级    1，强制升级   2
	
	
	public VersionInfo() {
	}

	/**
	 * Sets every stored field at once; Utils.AnalyticalMessage uses the no-argument constructor
	 * and setters instead.
	 */
	public VersionInfo(int isSuccess,String app_ver,String app_url,String app_desc,String is_force,String is_update) {
		this.isSuccess = isSuccess;
		this.app_ver = app_ver;
		this.app_url = app_url;
		this.app_desc = app_desc;
		this.is_update = is_update;
	}

	public int getIsSuccess() {
		return isSuccess;
	}

	public void setIsSuccess(int isSuccess) {
		this.isSuccess = isSuccess;
	}

	public String getApp_ver() {
		return app_ver;
	}

	public void setApp_ver(String app_ver) {
		this.app_ver = app_ver;
	}

	public String getApp_url() {
		return app_url;
	}

	public void setApp_url(String app_url) {
		this.app_url = app_url;
	}

	public String getApp_desc() {
		return app_desc;
	}

	public void setApp_desc(String app_desc) {
		this.app_desc = app_desc;
	}

	public String getIs_update() {
		return is_update;
	}

	public void setIs_update(String is_update) {
		this.is_update = is_update;
	}

}
