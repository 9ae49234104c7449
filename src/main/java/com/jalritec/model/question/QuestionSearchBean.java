/*
 * Wraps a question, a teacher, or neither as one search-list row, tagged with an int type. The
 * type-only constructor builds tip rows, such as Type_Null_Tip or Type_Teacher_Tip, with both
 * references null.
 */
package com.jalritec.model.question;

public class QuestionSearchBean {

    public QuestionBean question;
    public QuestionBean.TeacherBean teacher;
    public int type;
    public static final int Type_Null_Tip = 12;
    public static final int Type_Teacher_Tip = 13;

    /**
     * Every other constructor leaves type at its default of 0.
     */
    public QuestionSearchBean(int type) {
        this(null, null);
        this.type = type;
    }

    public QuestionSearchBean() {
        this(null, null);
    }

    public QuestionSearchBean(QuestionBean question) {
        this(question, null);
    }

    public QuestionSearchBean(QuestionBean.TeacherBean teacher) {
        this(null, teacher);
    }

    public QuestionSearchBean(QuestionBean question, QuestionBean.TeacherBean teacher) {
        this.question = question;
        this.teacher = teacher;
    }
}
