/*
 * Shows a user's profile details as a fixed-length ListView inside a fragment, built from a
 * UserBean, an optional Teacher record and a teacher flag passed as arguments. InfoAdapter maps
 * each row position to one of eight view types, and teacher profiles get an extra
 * teaching-subjects row. The rows are a reward list, a photo strip, a bio, age, city, call price
 * and relationship. The relationship label comes from the shared static MusicPresenter.permission
 * rather than from the fragment's own arguments. Tapping the first row opens reward history, and
 * tapping a photo opens the full album at that index.
 */
package com.jalritec.ychmusic.activity3.personal;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalritec.common.PFDateFormat;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.UserBean;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PhotoDetailsActivity;
import com.jalritec.ychmusic.activity3.music.PFMusicRewardHistoryActivity;
import com.jalritec.ychmusic.adapter.PhotoAdapter;
import com.jalritec.ychmusic.presenter.MusicPresenter;
import com.niceapp.lib.tagview.widget.TagListView;

import java.util.Arrays;
import java.util.List;

/**
 * 这个frag是 资料页
 */

public class InfoFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "InfoFragment";

    /**
     * Packs the profile data into the fragment arguments so the values can be restored in onCreate
     * when the system recreates the fragment.
     */
    public static InfoFragment newInstance(UserBean data, UserBean.Teacher teacher, boolean isTeacher) {
        InfoFragment infoFragment = new InfoFragment();
        Bundle args = new Bundle();
        args.putParcelable("data", data);
        args.putParcelable("teacher", teacher);
        args.putBoolean("isTeacher", isTeacher);
        infoFragment.setArguments(args);
        return infoFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personalinfo, container, false);
        // Only the list is looked up here, and initEvents later needs this field to be set before
        // it attaches the adapter.
        listView = (ListView) view.findViewById(R.id.listView);
        return view;
    }

    @Override
    protected void initViews() {
    }

    private ListView listView;

    private UserBean data;
    private UserBean.Teacher teacher;
    private boolean isTeacher;

    /**
     * When no arguments are set, data and teacher stay null and isTeacher stays false.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            data = getArguments().getParcelable("data");
            teacher = getArguments().getParcelable("teacher");
            isTeacher = getArguments().getBoolean("isTeacher");
        }
    }

    @Override
    protected void initEvents() {
        // Attaches the row click handler directly, so row clicks never reach this fragment's own
        // onItemClick, which is registered on the photo grid instead.
        listView.setAdapter(new InfoAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    // Position 0 is always the reward-list row for both teacher and non-teacher
                    // profiles, so no type lookup is needed. The user id is stored as a string and
                    // parsed to int, so a non-numeric id throws NumberFormatException.
                    startActivity(PFMusicRewardHistoryActivity.createActivity(getActivity(), Integer.parseInt(data.id)));
                }
            }
        });
    }

    @Override
    protected void init() {
    }

    /**
     * Called from the photo row's grid. The full comma-split album is passed, and because the grid
     * shows only the first four entries of that same split, a grid position points to the same
     * photo in the full array.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(PhotoDetailsActivity.createIntent(getActivity(), data.album.split(","), position));
    }

    /**
     * Maps the follow state to a label: 0 is a stranger, 1 means following, 2 means a fan and 3
     * means friends. Any other value, a null permission or a null friendship keeps the default
     * stranger label.
     */
    private String getFriendShipString() {
        String friendShipString = "陌生人";
        com.jalritec.ychmusic.activity.PersonalInfoActivity.Permission persmiss = MusicPresenter.permission;
        if (null != persmiss) {
            if (null != persmiss.friendship) {
                int type = persmiss.friendship.getFollowStateWithBlack();
                if (type == 0) {
                    friendShipString = "陌生人";
                } else if (type == 1) {
                    friendShipString = "关注";
                } else if (type == 2) {
                    friendShipString = "粉丝";
                } else if (type == 3) {
                    friendShipString = "好友";
                }
            } else if (null == persmiss.friendship) {
                friendShipString = "陌生人";
            }
        }
        return friendShipString;
    }

    /**
     * Row layout is fixed by position rather than by data, and getItem and getItemId carry no
     * data. getView reads the fragment's fields directly.
     */
    class InfoAdapter extends BaseAdapter {
        final int TYPE_COIN_LIST = 0;
        final int TYPE_PHOTO = 1;
        final int TYPE_TAGS = 2;
        final int TYPE_AGE = 3;
        final int TYPE_CITY = 4;
        final int TYPE_CALL_PRICE = 5;
        final int TYPE_RELATION = 6;
        final int TYPE_TEACH_TAG = 7;

        LayoutInflater mInflater;
        /**
         * Must cover every type id from 0 to 7, because ListView requires each value from
         * getItemViewType to be below getViewTypeCount.
         */
        final static int typeCount = 8;

        public InfoAdapter() {
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            // Teachers get eight rows, including the teaching-subjects row. Other users get seven
            // rows, positions 0 to 6, which never map to type 7.
            return isTeacher ? typeCount : typeCount - 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * For non-teachers the position is the type. For teachers, positions 0 to 2 stay as they
         * are, position 3 becomes the teaching-tags row (7), and later rows shift down by one. For
         * example, position 4 becomes 3 (age) and position 7 becomes 6 (relation), so the teacher
         * list ends at relation just as the other list does.
         */
        @Override
        public int getItemViewType(int position) {
            int resultType = position;
            if (isTeacher && position >= 3) {
                if (position == 3) {
                    resultType = 7;
                } else {
                    resultType = position - 1;
                }
            }
            return resultType;
        }

        @Override
        public int getViewTypeCount() {
            return typeCount;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rootView = null;
            PhotoItemHolder holderPhoto = null;
            AboutItemHolder holderAbout = null;
            TagsItemHolder holderTags = null;
            int itemType = getItemViewType(position);
            // Reward-list rows never set a tag, so they are inflated again on every call instead
            // of being recycled.
            if (convertView == null || convertView.getTag() == null) {
                switch (itemType) {
                    case TYPE_COIN_LIST:
                        rootView = mInflater.inflate(R.layout.list_item_personal_rewardtop, null);
                        break;
                    case TYPE_PHOTO:
                        rootView = mInflater.inflate(R.layout.list_item_personal_photo, null);
                        holderPhoto = new PhotoItemHolder();
                        holderPhoto.gridView = (GridView) rootView.findViewById(R.id.content_grid);
                        rootView.setTag(holderPhoto);
                        break;
                    case TYPE_AGE:
                    case TYPE_CITY:
                    case TYPE_CALL_PRICE:
                    case TYPE_RELATION:
                    case TYPE_TAGS:
                        rootView = mInflater.inflate(R.layout.profile_about_cell, null);
                        holderAbout = new AboutItemHolder();
                        rootView.setTag(holderAbout);
                        holderAbout.title = (TextView) rootView.findViewById(R.id.title);
                        holderAbout.content = (EmojiTextView) rootView.findViewById(R.id.content);
                        break;
                    case TYPE_TEACH_TAG:
                        rootView = mInflater.inflate(R.layout.profile_tags_teach_cell, null);
                        // The tag view is made fully non-interactive so that touches on the
                        // subjects row do not start editing or selection.
                        rootView.findViewById(R.id.arrow).setVisibility(View.GONE);
                        holderTags = new TagsItemHolder();
                        rootView.setTag(holderTags);
                        holderTags.title = (TextView) rootView.findViewById(R.id.title);
                        holderTags.completionView = (TagListView) rootView.findViewById(R.id.searchView);
                        holderTags.completionView.setFocusableInTouchMode(false);
                        holderTags.completionView.setEnabled(false);
                        holderTags.completionView.setFocusable(false);
                        holderTags.completionView.setOnClickListener(null);
                        holderTags.completionView.setClickable(false);
                        holderTags.completionView.setTagViewLayoutRes(R.layout.common_tab_layout_teacher);
                        break;
                }
            } else {
                switch (itemType) {
                    case TYPE_COIN_LIST:
                        rootView = convertView;
                        break;
                    case TYPE_PHOTO:
                        rootView = convertView;
                        holderPhoto = (PhotoItemHolder) convertView.getTag();
                        break;
                    case TYPE_AGE:
                    case TYPE_CITY:
                    case TYPE_CALL_PRICE:
                    case TYPE_RELATION:
                    case TYPE_TAGS:
                        rootView = convertView;
                        holderAbout = (AboutItemHolder) convertView.getTag();
                        break;
                    case TYPE_TEACH_TAG:
                        rootView = convertView;
                        holderTags = (TagsItemHolder) convertView.getTag();
                        break;
                }
            }

            switch (itemType) {
                case TYPE_COIN_LIST:
                    // Only the reward and photo rows get bottom padding, which separates them from
                    // the rows that follow.
                    rootView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.dp_8));
                    break;

                case TYPE_PHOTO:
                    rootView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.dp_8));
                    // Splits the comma-separated album and keeps at most the first four entries.
                    // For example, "a,b,c,d,e" shows a, b, c and d. subList returns a view over
                    // the split array, which is not copied.
                    List<String> albums_list = Arrays.asList(data.album.split(","));
                    if (albums_list.size() > 4) {
                        albums_list = albums_list.subList(0, 4);
                    }
                    holderPhoto.gridView.setAdapter(new PhotoAdapter(getActivity(), albums_list));
                    // Routes grid clicks to the fragment's onItemClick, which opens the photo
                    // viewer.
                    holderPhoto.gridView.setOnItemClickListener(InfoFragment.this);
                    break;

                case TYPE_AGE:
                    holderAbout.title.setText("年龄");
                    // Age and star sign are both derived from the same birthday value, for example
                    // "25岁, " followed by the sign name.
                    String ageStr = PFDateFormat.getAge(data.birthday) + "岁, " + PFDateFormat.getAstro(data.birthday);
                    holderAbout.content.setText(ageStr);
                    break;

                case TYPE_CITY:
                    holderAbout.title.setText("城市");
                    String str = data.city;
                    holderAbout.content.setText(str);
                    break;

                case TYPE_CALL_PRICE:
                    holderAbout.title.setText("通话资费");
                    str = data.call_price + "约豆/分钟";
                    holderAbout.content.setText(str);
                    break;

                case TYPE_TAGS:
                    // The same description field is labelled as a personal introduction for
                    // teachers and as a signature for other users.
                    if (isTeacher) {
                        holderAbout.title.setText("个人简介");
                    } else {
                        holderAbout.title.setText("个性签名");
                    }

                    holderAbout.content.setText(data.description);
                    break;

                case TYPE_RELATION:
                    holderAbout.title.setText("关系");
                    // The label does not depend on data; it reads the shared static permission in
                    // getFriendShipString.
                    if (data != null) {
                        str = getFriendShipString();
                        holderAbout.content.setText(str);
                    }
                    break;

                case TYPE_TEACH_TAG:
                    // When there is no teacher record, the title and tags are left as inflated or
                    // as recycled from an earlier bind.
                    if (teacher != null) {
                        // Tags are split on single spaces from teach_tags.
                        holderTags.completionView.setString(teacher.teach_tags, " ");
                        Log.i(TAG, teacher.teach_tags);
                        holderTags.title.setText("教学科目");
                        // Applied again on every bind because setString may rebuild the tag views.
                        holderTags.completionView.setFocusableInTouchMode(false);
                        holderTags.completionView.setEnabled(false);
                        holderTags.completionView.setFocusable(false);
                        holderTags.completionView.setOnClickListener(null);
                        holderTags.completionView.setClickable(false);
                    }
                    break;
            }
            return rootView;
        }
    }


    /**
     * View holders are stored as row tags so that a recycled row can be rebound without calling
     * findViewById again.
     */
    class PhotoItemHolder {
        GridView gridView;
    }

    class AboutItemHolder {
        TextView title;
        EmojiTextView content;
    }

    class TagsItemHolder {
        TextView title;
        TagListView completionView;
    }

}
