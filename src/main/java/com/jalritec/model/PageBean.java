/*
 * Holds a url, a page number and whether a next page exists.
 */
package com.jalritec.model;

/**
 * @类名 PageBean
 * 
 */
public class PageBean {


    public String url;
    public int page;
    public boolean next;
}
