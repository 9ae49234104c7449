package com.jalritec.ychmusic.activity3.question;

/**
 * @class PFQuestionStatus
 *
 * @abstract 问答状态
 *
 * The constants are named exactly as the server sends a question's status, so
 * PFQuestionStatus.valueOf(question.status) finds them; toString gives the label shown to the
 * user.
 */
public enum PFQuestionStatus {
    ORDER("待支付"),
    PAID("待回答"),
    ACCEPTED("已回答"),
    REJECTED("已拒绝"),
    CANCELED("已取消"),
    FINISHED("已完成");

    private String label;

    PFQuestionStatus(String label) {
        this.label = label;
    }

    /**
     * Returns the display label, not the wire name (see name()).
     */
    @Override
    public String toString() {
        return label;
    }
}
