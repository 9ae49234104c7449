/*
 * Withdrawal status parsed from server strings, with display text and a check for whether a remark
 * applies.
 */
package com.jalritec.common;

public enum PFEncashStatus {
    APPLY("APPLY"),//申请中
    ACCEPTED("ACCEPTED"),//提现成功
    REJECTED("REJECTED"),//被拒绝(可评论)
    NULL("NULL");
    private String name;

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        String str = "";
        switch (this) {
            case REJECTED:
                str = "具体拒绝原因";
                break;
            case APPLY:
                str = "申请中";
                break;
            case ACCEPTED:
                str = "已打款";
                break;
        }
        return str;
    }

    PFEncashStatus(String name) {
        this.name = name;
    }

    /**
     * Only REJECTED allows a remark.
     */
    public boolean isRemarkable() {
        return name.equals("REJECTED");
    }

    /**
     * Case-sensitive; a null name throws NullPointerException, and unknown strings give NULL.
     */
    public static PFEncashStatus ValueOf(String name) {
        return name.equals("APPLY") ? APPLY
                : name.equals("ACCEPTED") ? ACCEPTED
                : name.equals("REJECTED") ? REJECTED
                : NULL;
    }
}
