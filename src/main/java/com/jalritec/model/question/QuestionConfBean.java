/*
 * Holds question search settings, namely a placeholder text plus recommended teachers and
 * questions. One shared copy is kept in a static field that callers store and read.
 */
package com.jalritec.model.question;

import java.util.List;

public class QuestionConfBean {

    public SearchBean search;
    public class SearchBean {
        public String placeholder;
        public CommendBean commend;
    }

    public class CommendBean {
        public List<QuestionBean.TeacherBean> teachers;
        public List<QuestionBean> questions;

    }

    //使用单例
    private static QuestionConfBean instance = null;
    public static void setInstance(QuestionConfBean data ) {
        instance = data;
    }
    /**
     * Returns null until setInstance has stored a value; no lazy creation happens here.
     */
    public static QuestionConfBean getInstance() {
        return instance;
    }
}
