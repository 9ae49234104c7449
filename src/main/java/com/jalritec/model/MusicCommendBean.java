package com.jalritec.model;

/**
 * 推荐
 *
 * @类名 MusicCommendBean
 * 
 */
public class MusicCommendBean {

}
