/*
 * Lazily created singleton that starts WXEntryActivity for a share. Each method packs its
 * arguments into Intent extras under the keys that activity reads, and sets "type" to choose its
 * share branch.
 */
package com.zennerel.app.Zither.wxapi;

import android.content.Intent;

import org.cocos2dx.cpp.AppActivity;

public class WXManager {
	public static WXManager wxManager=null;
	private static String ImagePath="";
	private static String Content="";
	
	/**
	 * The first call creates the shared instance; later calls return the same object.
	 */
	public static WXManager getInstance(){
		if (wxManager==null) {
			wxManager=new WXManager();
		}
		return wxManager;
	}
	
	public void addWXShare(String iconName,String title,String text,String urlStr,boolean timeLine) {
		Intent intent=new Intent();
		// AppActivity.getContext() serves as the launching context for all three shares.
		intent.setClass(AppActivity.getContext(), WXEntryActivity.class);
		intent.putExtra("iconName", iconName);
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		intent.putExtra("urlStr", urlStr);
		intent.putExtra("timeLine", timeLine);
		intent.putExtra("type", "share");
		AppActivity.getContext().startActivity(intent);
	}
	public void addWXSharePic(String picPath,String text,String urlStr,boolean timeLine) {
		Intent intent=new Intent();
		intent.setClass(AppActivity.getContext(), WXEntryActivity.class);
		intent.putExtra("picPath", picPath);
		intent.putExtra("text", text);
		intent.putExtra("urlStr", urlStr);
		intent.putExtra("timeLine", timeLine);
		intent.putExtra("type", "sharePic");
		AppActivity.getContext().startActivity(intent);
	}
	/**
	 * A non-null iconUrlStr makes WXEntryActivity download the thumbnail before sharing.
	 */
	public void addWXShareUrl(String iconUrlStr,String titleStr,String descStr,String docUrlStr,boolean timeLine) {
		Intent intent=new Intent();
		intent.setClass(AppActivity.getContext(), WXEntryActivity.class);
		intent.putExtra("iconUrlStr", iconUrlStr);
		intent.putExtra("titleStr", titleStr);
		intent.putExtra("descStr", descStr);
		intent.putExtra("docUrlStr", docUrlStr);
		intent.putExtra("timeLine", timeLine);
		intent.putExtra("type", "shareUrl");
		AppActivity.getContext().startActivity(intent);
	}
}
