package com.almefen.demo.group.model;

/**
 * 封装一个联系人
 *
 */
public class IMContactInfo {

	/**
	 * 联系人的用户ID
	 */
	public int userId;
	/**
	 * 联系人的昵称
	 */
	public String nickname;
	/**
	 * 联系人的VOIP号码
	 */
	public String voip;

	/**
	 * 联系人的宣言
	 */
	public String declared;

	/**
	 * 联系人的特长
	 */
	public String goodat;

	/**
	 * 联系人的头像ID
	 */
	public int portraitId;
}
