package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Holder for what the profile's callers share: the intent that opens a user's profile, and the
 * beans parsed from the profile, call-permission and teacher replies. The profile screen itself is
 * com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity (extras "userId", "nickname"); it
 * is named by class name so that opening it does not tie every caller to that screen's code.
 */
public class PersonalInfoActivity {

    private static final String PROFILE_SCREEN = "com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity";

    public static Intent createActivity(Context context, int userId, String nickname) {
        Intent intent = new Intent();
        intent.setClassName(context, PROFILE_SCREEN);
        intent.putExtra("userId", userId);
        intent.putExtra("nickname", nickname);
        return intent;
    }

    private static int toInt(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Relation between user_id (the viewer) and to_user_id. follow_state and black_state: 0 none,
     * 1 from user_id to to_user_id, 2 the other way, 3 both.
     */
    public static class Friendship {
        public String user_id;
        public String to_user_id;
        public int follow_state;
        public int black_state;

        /** 0 stranger, 1 following, 2 fan, 3 friend (both follow). */
        public int getFollowState() {
            return follow_state;
        }

        /** 0 none, 1 the viewer blocked the other user, 2 the viewer is blocked, 3 both. */
        public int getBlackState() {
            return black_state;
        }

        /** The follow state, or 0 (stranger) when either side has blocked the other. */
        public int getFollowStateWithBlack() {
            return black_state != 0 ? 0 : follow_state;
        }
    }

    public static class UserRonglian {
        public String voip_account;
    }

    /** Whether the viewer may call another user: intimacy (favor) so far, what a call needs. */
    public static class Permission {
        public String favor;
        public String callFavor;
        public String favorTips;
        public String callPrice;
        public Friendship friendship;
        public UserRonglian userRonglian;

        public int getFavor() {
            return toInt(favor);
        }

        public int getCallFavor() {
            return toInt(callFavor);
        }

        public String getFavorString() {
            return String.format("亲密度 %d/%d", getFavor(), getCallFavor());
        }

        public boolean isBlack() {
            return friendship != null && friendship.getBlackState() != 0;
        }

        /** Calls need full intimacy or a mutual follow. */
        public boolean isCallAble() {
            if (friendship != null && friendship.getFollowState() == 3) {
                return true;
            }
            return getFavor() >= getCallFavor();
        }
    }

    /** A gift (flower) entry of a user's gift list. */
    public static class FlowerBean {
    }

    /** A teacher's summary: class schedule and teaching address. */
    public static class Teacher implements Parcelable {
        public String schedule;
        public String address;

        public Teacher() {
        }

        protected Teacher(Parcel in) {
            schedule = in.readString();
            address = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(schedule);
            dest.writeString(address);
        }

        public static final Creator<Teacher> CREATOR = new Creator<Teacher>() {
            @Override
            public Teacher createFromParcel(Parcel in) {
                return new Teacher(in);
            }

            @Override
            public Teacher[] newArray(int size) {
                return new Teacher[size];
            }
        };
    }
}
