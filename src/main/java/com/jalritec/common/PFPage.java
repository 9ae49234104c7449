/*
 * Paging state for list requests: a page index, a fixed page size, an accumulating result list and
 * the timestamp taken from the first loaded page. Callers reset with fresh or clear, advance with
 * step after each loaded page, and may label the object through tag.
 */
package com.jalritec.common;

import android.content.SharedPreferences;

import com.jalritec.ychmusic.MusicApplication;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * @class PFPage
 *
 * @abstract Utilized to pageable http request
 *
 */
public class PFPage<E> {

    public final int size;
    public int page = 0;
    public ArrayList<E> dataArray;
    public int totalPage;
    /**
     * Zero means no page has been loaded since the last reset; step records a time only while this
     * is zero.
     */
    public long time = 0;
    public String tag;
    /**
     * String constants whose values equal their names, meant as request labels such as the value
     * of tag.
     */
    public static final String loadRequestTag = "loadRequestTag";
    public static final String freshRequestTag = "freshRequestTag";
    public static final String acceptRequestTag = "acceptRequestTag";
    public static final String cancelRequestTag = "cancelRequestTag";
    public static final String renewalRequestTag = "renewalRequestTag";
    public static final String renewalCoinRequestTag = "renewalCoinRequestTag";
    public static final String gradeRequestTag = "gradeRequestTag";
    public static final String payRequestTag = "payRequestTag";
    public static final String fourthRequestTag = "fourthRequestTag";
    public static final String otherRequestTag = "otherRequestTag";
    public static final String likeMusicRequestTag = "likeMusicRequestTag";
    public static final String likeTalkRequestTag = "likeTalkRequestTag";
    public static final String unlockMusicRequestTag = "unlockMusicRequestTag";
    public static final String albumPayTag = "albumPayTag";
    public static final String musicCommentsTag = "musicCommentsTag";
    public static final String musicCommentTag = "musicCommentTag";
    public static final String personalVIPTag = "personalVIPTag";
    public static final String questionPublishTag = "questionPublishTag";
    public static final String questionPayTag = "questionPayTag";
    public static final String questionTradeTag = "questionTradeTag";
    public static final String albumTagsTag = "albumTagsTag";
    public static final String albumTradeTag = "albumTradeTag";
    public static final String answerCommentsTag = "answerCommentsTag";
    public static final String answerCommentTag = "answerCommentTag";
    public static final String personalTopicTag = "personalTopicTag";


    public PFPage() {
        // Defaults to the first page, 30 items per page and no timestamp.
        this(0, 30, 0);
    }

    public PFPage(int _page, int _size, long _time) {
        page = _page;
        size = _size;
        time = _time;
        dataArray = new ArrayList<E>();
    }

    /**
     * Resets position and timestamp but keeps dataArray, so existing items stay until the caller
     * replaces them.
     */
    public void fresh() {
        page = 0;
        time = 0;
    }

    public void clear() {
        fresh();
        // A new list is assigned instead of clearing the old one, so any other holder of the old
        // list keeps its items.
        dataArray = new ArrayList<E>();
    }

    /**
     * Example: after fresh, step(500) gives page 1 and time 500, and a later step(900) gives page
     * 2 and keeps time 500.
     */
    public void step(long _time) {
        page += 1;
        if (time == 0) {
            time = _time;
        }
    }

    public boolean isEmpty() {
        return (page == 0) && (dataArray.size() == 0);
    }

    public void end() {
    }

    @Deprecated
    public void loadCache(Type listType, String str) {
    }

    @Deprecated
    public void saveCache(String str) {
    }

    public static void empty() {
        SharedPreferences sharedPreferences = MusicApplication.shareInstance().getSharedPreferences("PFPage", 0);
        // Wipes the whole "PFPage" preferences file synchronously through commit.
        sharedPreferences.edit().clear().commit();
    }
}
