/*
 * Plain data holder for one album as received, with public fields and no logic; progress starts at
 * -1, so no progress is shown until a value is set.
 */
package com.jalritec.model;

/**
 * 专辑
 */
public class AlbumBean {

	public int id;
	public String user_id;
	// 封面
	public String cover_url;
	public String title;
	public String price;
	public String description;
	public String music_num;
	public String join_num;
	public String purchased;//是否已经购买 0 未购买  1已购买
	public UserBean user;
	public String vip_discount;
	public String visitor;
	public String vip_free;
	public String share_link;

	/** 进度 -1没有进度,或者不显示 */
	public double progress = -1;

	/** 难度标签 */
	public String difficulty_tag;

	/** 封面 */
	public int cover;

}
