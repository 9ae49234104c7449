/*
 * Binds comment rows: the author's portrait, nickname, text and formatted time, with replies
 * prefixed by the parent author's name. Tapping the portrait reports the commenter's id and
 * nickname to an optional MusicCommentListener set through setListener. The listener field is read
 * at tap time, so a listener set after binding still receives the tap.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.common.PFDateFormat;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.CommentBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ViewHolder;

import java.util.List;

public class MusicCommentAdapter extends CommonAdapter<CommentBean> {

    public MusicCommentAdapter(Context mContext, List<CommentBean> mDataList) {
        super(mContext, mDataList, R.layout.list_music_comment_item);
    }

    @Override
    protected void setViewInfo(ViewHolder holder, final CommentBean commentBean,
            int position) {
        InstrumentedDraweeView photo = (InstrumentedDraweeView) holder
                .findViewById(R.id.work_comment_portrait);
        TextView nickname = (TextView) holder
                .findViewById(R.id.work_comment_nickname);
        EmojiTextView comment = (EmojiTextView) holder
                .findViewById(R.id.work_comment_content);

        TextView date = (TextView) holder
                .findViewById(R.id.work_comment_date);
        // A comment without user data clears the portrait's controller, so no earlier picture
        // stays shown.
        if (commentBean.user != null) {
            PFFrescoUtils.loadImageIconWithAttachmentId(
                    commentBean.user.getPortrait(), photo, getContext());
        } else {
            photo.setController(null);
        }
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // user_id is parsed with Integer.valueOf, so a null or non-numeric id throws
                    // NumberFormatException on tap. The nickname passed is null when the comment
                    // has no user data.
                    listener.onUserPortraitClicked(Integer.valueOf(commentBean.user_id),
                            commentBean.user != null ? commentBean.user.getNickname() : null);
                }
            }
        });

        // When the user or the nickname is missing, the nickname field is not touched.
        if (commentBean.user != null) {
            if (commentBean.user.getNickname() != null) {
                nickname.setText(commentBean.user.getNickname());
            }
        }



        if (commentBean.content != null) {
            // The reply form needs parent_id, parent and the parent's nickname all non-null. Both
            // the name and the content are HTML-escaped before Html.fromHtml, so markup typed by
            // users is shown as literal text.
            if (commentBean.parent_id != null && commentBean.parent != null && commentBean.parent.nickname != null) {
                comment.setText(Html.fromHtml("回复 <font color='" + getContext().getResources().getColor(R.color.white) + "' >" + TextUtils.htmlEncode(commentBean.parent.nickname) + "</font> : " + TextUtils.htmlEncode(commentBean.content)));
            } else {
                String content = commentBean.content;
                comment.setText(content);
            }
        }
        // PFDateFormat.getTime formats the stored create_time. A missing time leaves the date
        // field untouched.
        if (commentBean.create_time != null) {
            date.setText(PFDateFormat.getTime(commentBean.create_time));
        }


    }

    /**
     * Optional and may stay null. The portrait tap handler checks for null before calling it.
     */
    MusicCommentListener listener;

    public void setListener(MusicCommentListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the screen hosting the list, to react to a tap on a commenter's portrait.
     */
    public interface MusicCommentListener {
        public void onUserPortraitClicked(int uid, String nickname);
    }
}
