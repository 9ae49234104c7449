package org.kobjects.htmlview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.config.AppConstants;
import com.jalritec.ychmusic.activity.PFDatingActivity;
import com.jalritec.ychmusic.activity.PFLessonManageActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.activity2.PFClassroomActivity;
import com.jalritec.ychmusic.activity2.PFClassroomDetailActivity;
import com.jalritec.ychmusic.activity2.PFEnchashmentActivity;
import com.jalritec.ychmusic.activity2.PFNearbyFriendActivity;
import com.jalritec.ychmusic.activity2.PFNearbyLessonActivity;
import com.jalritec.ychmusic.activity2.PFOrderActivity;
import com.jalritec.ychmusic.activity2.PFRewardHistoryActivity;
import com.jalritec.ychmusic.activity2.PFTaskActivity;
import com.jalritec.ychmusic.activity2.classroom.PFClassDetailActivity;
import com.jalritec.ychmusic.activity2.classroom.PFClassesActivity;
import com.jalritec.ychmusic.activity2.concert.PFConcertDetailWebActivity;
import com.jalritec.ychmusic.activity2.concert.PFConcertsActivity;
import com.jalritec.ychmusic.activity2.market.PFCategoryActivity;
import com.jalritec.ychmusic.activity2.topic.PFTalkActivity;
import com.jalritec.ychmusic.activity2.topic.PFTalkLikeUsersActivity;
import com.jalritec.ychmusic.activity2.topic.PFTopicCommendActivity;
import com.jalritec.ychmusic.activity3.music.MusicActivity;
import com.jalritec.ychmusic.activity3.question.QuestionAnswerActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's links (banners, feed rows, share links, links tapped in its web pages, an alert's link).
 * A page of the music web server whose path is in SCREENS, with a numeric "id" parameter, opens that
 * screen of the app for that id, one in LISTS without an id opens that list; any other http(s) link opens in the page screen (WebViewActivity);
 * anything else opens nothing.
 */
public class DefaultRequestHandler {

    /** The screen that shows the item a web page is about. */
    private interface Screen {
        Intent intent(Context context, int id);
    }

    /**
     * Path on PLATFORM_MUSIC_WEB_SERVER -> screen. The pages are "/<origin>?id=<id>", the form of
     * PFInterface.musicWebUrl, for the feed's origins (the share_link of each feed row and screen).
     */
    private static final Map<String, Screen> SCREENS = new LinkedHashMap<String, Screen>();

    /** Path on PLATFORM_MUSIC_WEB_SERVER -> list screen, for pages without an "id". */
    private static final Map<String, Screen> LISTS = new LinkedHashMap<String, Screen>();

    static {
        // a work: PFInterface.musicWebUrl(id), shared by MusicActivity and the feed's music/video rows
        SCREENS.put("/music", new Screen() {
            @Override
            public Intent intent(Context context, int id) {
                return MusicActivity.createIntent(context, null, id, true);
            }
        });
        // an album (course): the share_link of the feed's album rows
        SCREENS.put("/album", new Screen() {
            @Override
            public Intent intent(Context context, int id) {
                return MusicActivity.createIntentWithAlbum(context, id);
            }
        });
        // a talk: the feed's talk rows' share_link, PFTalksActivity.Bean.link
        SCREENS.put("/talk", new Screen() {
            @Override
            public Intent intent(Context context, int id) {
                return PFTalkActivity.createIntent(context, id);
            }
        });
        // a question: the share_link of QuestionAnswerActivity and the feed's question rows
        SCREENS.put("/question", new Screen() {
            @Override
            public Intent intent(Context context, int id) {
                return QuestionAnswerActivity.createIntent(context, id);
            }
        });
        // a concert: the discover page's concert rows, PFConcertDetailActivity.Bean.share_link
        SCREENS.put("/concert", new Screen() {
            @Override
            public Intent intent(Context context, int id) {
                return PFConcertDetailWebActivity.createActivity(context, id);
            }
        });
        // a class (weike): the discover page's class rows
        SCREENS.put("/weike", new Screen() {
            @Override
            public Intent intent(Context context, int id) {
                return PFClassDetailActivity.createActivity(context, id);
            }
        });
        // a classroom post: the discover page's classroom rows
        SCREENS.put("/post", new Screen() {
            @Override
            public Intent intent(Context context, int id) {
                return PFClassroomDetailActivity.createIntent(context, String.valueOf(id));
            }
        });
        // the lists a section's "more" link opens; they name no item (id 0)
        LISTS.put("/activities", new Screen() {
            @Override
            public Intent intent(Context context, int id) {
                return new Intent(context, PFConcertsActivity.class);
            }
        });
        LISTS.put("/weikes", new Screen() {
            @Override
            public Intent intent(Context context, int id) {
                return new Intent(context, PFClassesActivity.class);
            }
        });
        LISTS.put("/classroom", new Screen() {
            @Override
            public Intent intent(Context context, int id) {
                return PFClassroomActivity.createIntent(context, null);
            }
        });
        // the map of teachers near the user, and a teacher's own courses, place and schedule
        LISTS.put("/dating", new Screen() {
            @Override
            public Intent intent(Context context, int id) {
                return PFDatingActivity.createIntent(context, null);
            }
        });
        LISTS.put("/teacher/courses", new Screen() {
            @Override
            public Intent intent(Context context, int id) {
                return new Intent(context, PFLessonManageActivity.class);
            }
        });
        // the courses of the teachers near the user
        LISTS.put("/explore/courses", new Screen() {
            @Override
            public Intent intent(Context context, int id) {
                return new Intent(context, PFNearbyLessonActivity.class);
            }
        });
        // the user's course orders; a teacher's also those made for their courses
        LISTS.put("/course_trades", new Screen() {
            @Override
            public Intent intent(Context context, int id) {
                return PFOrderActivity.createActivity(context, AccountInfoManager.sharedManager().isTeacher());
            }
        });
        // the rewards the user received and gave
        LISTS.put("/rewards", new Screen() {
            @Override
            public Intent intent(Context context, int id) {
                return PFRewardHistoryActivity.createActivity(context, false);
            }
        });
        // the tasks that earn the user coins
        LISTS.put("/task", new Screen() {
            @Override
            public Intent intent(Context context, int id) {
                return new Intent(context, PFTaskActivity.class);
            }
        });
        // the users and teachers near the user
        LISTS.put("/explore/users", new Screen() {
            @Override
            public Intent intent(Context context, int id) {
                return new Intent(context, PFNearbyFriendActivity.class);
            }
        });
        // the recommended topics, and everyone who liked a talk
        LISTS.put("/topic/commend", new Screen() {
            @Override
            public Intent intent(Context context, int id) {
                return PFTopicCommendActivity.createIntent(context, null);
            }
        });
        SCREENS.put("/talk/likeusers", new Screen() {
            @Override
            public Intent intent(Context context, int id) {
                return PFTalkLikeUsersActivity.createIntent(context, id);
            }
        });
        // the withdrawal form: the link of the withdrawal page (/transfer/intro) the balance screen opens
        LISTS.put("/transfer/apply", new Screen() {
            @Override
            public Intent intent(Context context, int id) {
                return new Intent(context, PFEnchashmentActivity.class);
            }
        });
        // a user's home page: the discover page's recommended teachers
        SCREENS.put("/user", new Screen() {
            @Override
            public Intent intent(Context context, int id) {
                return PersonalInfoActivity.createActivity(context, id, null);
            }
        });
        // a store category: the link of the store's category cells (PFConvertActivity's header)
        SCREENS.put("/item/category", new Screen() {
            @Override
            public Intent intent(Context context, int id) {
                return PFCategoryActivity.createIntent(context, id);
            }
        });
    }


    /** The screen of an app page link that names its item, or of a list page; null if none. */
    private static Screen screenFor(String url) {
        if (TextUtils.isEmpty(url) || !url.startsWith(AppConstants.PLATFORM_MUSIC_WEB_SERVER)) {
            return null;
        }
        String path = Uri.parse(url).getPath();
        String root = Uri.parse(AppConstants.PLATFORM_MUSIC_WEB_SERVER).getPath();
        if (path == null || root == null || !path.startsWith(root)) {
            return null;
        }
        if (idOf(url) == null) {
            return LISTS.get(path.substring(root.length()));
        }
        return SCREENS.get(path.substring(root.length()));
    }

    private static Integer idOf(String url) {
        try {
            return Integer.valueOf(Uri.parse(url).getQueryParameter("id"));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isWeb(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    private static boolean open(Intent intent, Context context) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * True when the link leads somewhere: a screen of the app or a web page.
     */
    public static boolean isClickAble(String url, Context context) {
        return screenFor(url) != null || isWeb(url);
    }

    /**
     * Opens the screen the link leads to, or the web page of any other http link; false, and
     * nothing opened, when it leads to neither.
     */
    public static boolean webViewUrlPressed(String url, Context context) {
        if (context == null) {
            return false;
        }
        if (isInternalwebViewUrl(url, context, false)) {
            return true;
        }
        return isWeb(url) && open(WebViewActivity.createActivity(context, url), context);
    }

    /**
     * Opens the link's screen, or with openWeb a web page of any other http link; true when
     * something was opened.
     */
    public static boolean isInternalwebViewUrl(String url, Context context, boolean openWeb) {
        if (context == null) {
            return false;
        }
        Screen screen = screenFor(url);
        if (screen != null) {
            Integer id = idOf(url);
            return open(screen.intent(context, id == null ? 0 : id), context);
        }
        return openWeb && isWeb(url) && open(WebViewActivity.createActivity(context, url), context);
    }
}
