/*
 * Plain data holder for lesson paging values, each kept as a string.
 */
package com.jalritec.model.lesson;

public class LessonPageBean {
    public String next;
    public String count;
    public String page;
    public String url;
}
