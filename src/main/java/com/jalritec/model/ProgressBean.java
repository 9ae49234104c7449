/*
 * Pairs an id with a music and an album, each by id and by object.
 */
package com.jalritec.model;

/**
 * @类名 ProgressBean
 * 
 */
public class ProgressBean {

    public String id;

    public String music_id;

    public String album_id;

    public MusicBean music;

    public AlbumBean album;

}
