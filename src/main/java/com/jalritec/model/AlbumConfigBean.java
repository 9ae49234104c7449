package com.jalritec.model;

/**
 * 专辑选项
 */
public class AlbumConfigBean {
	/** 难度标签值 */
	public String[] difficultyTags;
	/** 价格上限 */
	public int priceMax;
	/** 价格下限 */
	public int priceMin;
	/** 素材,演示音频的最多数量 */
	public int musicMax;

}
