/*
 * Server addresses; the update-check URL is built once from BASEURL when the class loads.
 */
package com.norsarix.utils;

public class URLS {
	/**
	 * 网络请求地址
	 */
	public static String BASEURL = "https://api.example";
	
	/**
	 * 检查更新
	 */
	public static String getUpdateInfo = BASEURL.concat("/game2048/getUpdateInfo");
	
}
