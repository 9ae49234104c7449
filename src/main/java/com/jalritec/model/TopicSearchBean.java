/*
 * Holds a topic search result: a header holding a title, and a list of entries whose fields are
 * all strings.
 */
package com.jalritec.model;

import java.util.ArrayList;

public class TopicSearchBean {

    public TopicSearchHeader header;

    public class TopicSearchHeader {
        public String title;
    }

    public ArrayList<TopicSearchData> datas;

    public static class TopicSearchData {
        public String id, name, description, session_name,
                icon, cover, talk_num, user_id;
    }

}
