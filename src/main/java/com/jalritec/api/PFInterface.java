/*
 * Builds the request URLs for the platform's HTTP endpoints as plain strings. Each static method
 * joins one of the AppConstants base addresses to a fixed path and, where needed, a query string
 * filled in by String.format. The class keeps no state of its own. Its shared inputs are the base
 * constants, the logged-in user id that a few builders read from AccountInfoManager, and the
 * SectionBean style list that some builders add as a styles parameter. Several builders choose
 * between two query layouts and drop a parameter when it is empty, zero or negative. The keyword
 * searches URL-encode their text as UTF-8, and a nested Size value carries the width and height
 * for image URLs.
 */
package com.jalritec.api;

import android.graphics.Rect;
import android.text.TextUtils;

import com.jalritec.config.AppConstants;
import com.jalritec.model.SectionBean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/*****************************************************
 *
 * 客户端平台层接口类.
 *
 *****************************************************/
public class PFInterface {

    /**
     * 登陆: 用户\邮箱\手机号登陆
     * POST
     */
    public static String loginAccountUrl() {
        // The login, register and binding builders use PLATFORM_ACCOUNT_BASE_URL rather than the
        // server base that most of the class uses. The "%s%s" format simply concatenates base and
        // path, so a base B gives B + "/login". Every path keeps its leading slash, so a base
        // ending in '/' would produce "//login".
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_ACCOUNT_BASE_URL,
                "/login");
        return urlStr;
    }

    /**
     * 手机号登陆: 仅限手机号登陆
     * post
     */
    public static String loginPhoneUrl() {
        // The phone-only login is chosen by a longer path on the same account base, not by a query
        // parameter. The caller picks the endpoint by calling a different builder.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_ACCOUNT_BASE_URL,
                "/login/phone");
        return urlStr;
    }

    /**
     * QQ登陆
     * GET
     */
    public static String loginQQUrl() {
        // Returns a bare path with no query string. Nothing about the QQ account is placed in this
        // URL.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_ACCOUNT_BASE_URL,
                "/login/qq");
        return urlStr;
    }

    /**
     * 微博登陆
     * GET
     */
    public static String loginSinaUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_ACCOUNT_BASE_URL,
                "/login/sina");
        return urlStr;
    }

    /**
     * 用户\邮箱\手机号注册
     * POST
     */
    public static String registAccountUrl() {
        // Registration mirrors login: "/register" for any account type and "/register/phone" or
        // "/register/sina" for the narrower flows, all on the account base.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_ACCOUNT_BASE_URL,
                "/register");
        return urlStr;
    }

    /**
     * 手机号注册：仅限手机号注册（新手机号必须）
     * POST
     */
    public static String registPhoneUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_ACCOUNT_BASE_URL,
                "/register/phone");
        return urlStr;
    }

    /**
     * 微博注册
     * GET
     */
    public static String registSinaUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_ACCOUNT_BASE_URL,
                "/register/sina");
        return urlStr;
    }

    /**
     * 微信注册
     * 微信登陆
     */
    public static String registWeixinUrl() {
        // Although the name starts with regist, the path built is "/login/weixin", in the same
        // login subtree as the QQ and Sina builders. No "/register/weixin" path is produced
        // anywhere in this class.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_ACCOUNT_BASE_URL,
                "/login/weixin");
        return urlStr;
    }

    /**
     * 绑定手机号
     * POST
     */
    public static String bindingPhoneUrl() {
        // All binding builders sit under "/binding/" on the account base. The method name alone
        // selects which channel is bound, because none of them takes an argument.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_ACCOUNT_BASE_URL,
                "/binding/phone");
        return urlStr;
    }

    /**
     * 绑定邮箱
     * POST
     */
    public static String bindingEmailUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_ACCOUNT_BASE_URL,
                "/binding/email");
        return urlStr;
    }

    /**
     * 绑定微博
     * GET
     */
    public static String bindingSinaUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_ACCOUNT_BASE_URL,
                "/binding/sina");
        return urlStr;
    }

    /**
     * 绑定微信
     * GET
     */
    public static String bindingWXUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_ACCOUNT_BASE_URL,
                "/binding/weixin");
        return urlStr;
    }

    /**
     * 用户基本信息 GET
     *
     * @param userId 用户ID
     * @return 返回请url地址
     */
    public static String userInfoUrl(int userId) {
        // %d prints the int in decimal, so userId 42 gives B + "/user?userId=42" on the account
        // base. The profile and property builders below use PLATFORM_SERVER_BASE_URL instead, so
        // the three user lookups go to different hosts whenever the two constants differ.
        String urlStr = String.format("%s%s?userId=%d",
                AppConstants.PLATFORM_ACCOUNT_BASE_URL,
                "/user",
                userId);
        return urlStr;
    }

    /**
     * 用户Profile (个人信息，包含金币等,老师等) GET
     *
     * @param userId 用户ID
     * @return 返回url
     */
    public static String userProfileUrl(int userId) {
        // No range check is made on the id: -1 is formatted as "?userId=-1", and 0 as "?userId=0".
        String urlStr = String.format("%s%s?userId=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/user/profile",
                userId);
        return urlStr;
    }

    /**
     * 用户Property（普通信息）GET
     *
     * @param userId 用户ID
     * @return 返回url
     */
    public static String userPropertyUrl(int userId) {
        // Has the same query shape as userProfileUrl on the same server base. Only the path
        // segment "/user/property" tells the two requests apart.
        String urlStr = String.format("%s%s?userId=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/user/property",
                userId);
        return urlStr;
    }

    /**
     * 修改用户property信息 POST
     */
    public static String userModifyPropertyUrl() {
        // Has no query string, so neither the user nor the changed fields appear in this URL.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/user/modifyproperty");
        return urlStr;
    }

    /**
     * 修改用户profile信息 post
     */
    public static String userModifyProfileUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/user/modifyprofile");
        return urlStr;
    }

    /**
     * 修改用户位置信息
     * /user/modifylocation POST
     *
     * @return
     */
    public static String userModifyLocationUrl() {
        // Is a bare server-base path, like the two modify builders above it. The location values
        // are not part of the URL.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/user/modifylocation");
        return urlStr;
    }

    /**
     * iap验证
     * POST
     **/
    public static String iapVerifyUrl() {
        // Joins the server base with "/iap/verify". No receipt or user data is written into the
        // URL.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/iap/verify");
        return urlStr;
    }

    /**
     * 购买金币的支付宝交易
     * POST
     **/
    public static String alipayCoinTradeUrl() {
        // The path ends in "itemtrade2", the same suffix that weixinPayCoinTradeUrl uses under
        // "/wxpay/". Coin purchases therefore map to parallel Alipay and WeChat Pay endpoints.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/alipay/itemtrade2");
        return urlStr;
    }

    /**
     * 创建礼物支付汇总订单
     * /alipay/itemtradepay POST
     *
     **/
    public static String alipayItemTradePayUrl() {
        // Is the Alipay counterpart of weixinPayItemTradeUrl. The two paths differ only in the
        // "/alipay/" versus "/wxpay/" prefix.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/alipay/itemtradepay");
        return urlStr;
    }

    /**
     * 场次支付汇总订单
     * /alipay/concerttradepay POST
     */
    public static String alipayConcertTradePayUrl() {
        // Is the Alipay counterpart of weixinPayConcertTradeUrl: "/alipay/concerttradepay" against
        // "/wxpay/concerttradepay".
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/alipay/concerttradepay");
        return urlStr;
    }

    /**
     * 附件下载地址
     * GET
     **/
    public static String attachmentDownloadUrl(int attId) {
        // Delegates to the Rect overload with an all-zero rectangle, so the result always carries
        // "&size=0x0". For example, attId 7 gives "…/attachment?id=7&size=0x0".
        // attachmentDownloadUrlWithNoSize is the builder that leaves the size parameter out
        // entirely.
        return attachmentDownloadUrl(attId, new Rect(0, 0, 0, 0));
    }

    /**
     * 附件下载地址(不带尺寸)
     * @param attId
     * @return
     */
    public static String attachmentDownloadUrlNoSize(String attId) {
        // The id is inserted with %s exactly as given and is not encoded, so it must already be in
        // URL form. A null id appears as the text "null" in the result.
        String urlString = String.format("%s%s?id=%s",
                AppConstants.PLATFORM_SERVER_ATTACHMENT_URL,
                "/attachment",
                attId);
        return urlString;
    }

    /**
     * 附件下载地址(不带尺寸)
     * @param attId
     * @return
     */
    public static String attachmentDownloadUrlWithNoSize(int attId) {
        // This int twin of attachmentDownloadUrlNoSize uses the attachment base and %d, so id 15
        // gives "…/attachment?id=15".
        String urlString = String.format("%s%s?id=%d",
                AppConstants.PLATFORM_SERVER_ATTACHMENT_URL,
                "/attachment",
                attId);
        return urlString;
    }

    /**
     * The first size number comes from size.right and the second from size.top, so Rect(0, 150,
     * 200, 0) gives "size=200x150". left and bottom are never read. A null size throws
     * NullPointerException when the fields are read.
     */
    public static String attachmentDownloadUrl(int attId, Rect size) {
        String urlString = String.format("%s%s?id=%d&size=%dx%d",
                AppConstants.PLATFORM_SERVER_ATTACHMENT_URL,
                "/attachment",
                attId,
                size.right,
                size.top);
        return urlString;
    }

    /**
     * 图片附件下载地址
     * GET
     **/
    public static String imageAttachmentUrl(int attId, Size imageSize) {
        // Image URLs use the "/img" path on the attachment base and always carry a size, width
        // first. With id 5 and new Size(320, 240) the query is "?id=5&size=320x240". imageSize
        // must not be null, because both of its getters are called.
        String urlString = String.format("%s%s?id=%d&size=%dx%d",
                AppConstants.PLATFORM_SERVER_ATTACHMENT_URL,
                "/img",
                attId,
                imageSize.getW(),
                imageSize.getH());
        return urlString;
    }

    /**
     * Has the same layout as the int overload, but the id goes in through %s, so ids that are not
     * plain ints can be passed. The text is not encoded.
     */
    public static String imageAttachmentUrl(String attId, Size imageSize) {
        String urlString = String.format("%s%s?id=%s&size=%dx%d",
                AppConstants.PLATFORM_SERVER_ATTACHMENT_URL,
                "/img",
                attId,
                imageSize.getW(),
                imageSize.getH());
        return urlString;
    }

    /**
     * Treats its first argument as an already built URL, not as an id, and only appends
     * "&size=WxH". For example, "…/img?id=9" with Size(200, 100) becomes
     * "…/img?id=9&size=200x100". The input therefore needs an existing '?' query for the '&' to
     * join onto.
     */
    public static String imageAttachmentSizeUrl(String attId, Size imageSize) {
        String urlString = String.format("%s&size=%dx%d",
                attId,
                imageSize.getW(),
                imageSize.getH());
        return urlString;
    }

    /**
     * Is the image URL without a size, e.g. id "abc" gives "…/img?id=abc". Because this result
     * already has a query string, imageAttachmentSizeUrl can append a size to it later.
     */
    public static String imageAttachmentUrl(String attId) {
        String urlString = String.format("%s%s?id=%s",
                AppConstants.PLATFORM_SERVER_ATTACHMENT_URL,
                "/img",
                attId);
        return urlString;
    }

    /**
     * 七牛回调
     * /qiniu/callback POST
     */
    public static String qiniuCallBackUrl() {
        // Is built on the attachment base, not the server base, like the attachment and image
        // builders above.
        String urlString = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_ATTACHMENT_URL,
                "/qiniu/callback");
        return urlString;
    }

    /**
     * 请求用户进行语音聊天
     * /call/apply POST
     */
    public static String callApplyUrl() {
        // The call apply and accept builders take no arguments. callPermissionUrl is the only call
        // builder that puts user ids in the query.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/call/apply");
        return urlStr;
    }

    /**
     * 应答用户的语音聊天请求
     * /call/accept POST
     */
    public static String callAcceptUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/call/accept");
        return urlStr;
    }

    /**
     * 检测用户是否有权限进行请求语音聊天
     * /call/permission GET
     */
    public static String callPermissionUrl(int userId, int toUserId) {
        // The query follows the argument order: userId 3 and toUserId 8 give
        // "?userId=3&toUserId=8". Swapping the two ints still compiles, but it reverses who is
        // checked against whom.
        String urlStr = String.format("%s%s?userId=%d&toUserId=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/call/permission",
                userId, toUserId);
        return urlStr;
    }

    /******************************************* 圈子模式：*****************************************/

    /**
     * 得到圈子详细信息
     * /circle?id= GET
     *
     * @param circleId
     * @return
     */
    public static String circleDetailInfoUrl(int circleId) {
        // The circle id is sent under the key id, so 12 gives "/circle?id=12".
        String urlStr = String.format("%s%s?id=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/circle",
                circleId);
        return urlStr;
    }

    /**
     * 获取用户关注的圈子列表
     * /circle/followed GET
     *
     * @param userId
     * @param tag
     * @param pageIndex
     * @param size
     * @param time
     * @return
     */
    public static String circleListUserFollowUrl(int userId,
                                                 int tag,
                                                 int pageIndex,
                                                 int size,
                                                 long time) {
        // The query order differs from the argument order: tag comes first even though userId is
        // the first parameter. So (userId 1, tag 2, page 3, size 20, time 0) gives
        // "?tag=2&userId=1&page=3&size=20&time=0". %d accepts the long time as well as the ints,
        // so no cast is needed.
        String urlStr = String.format("%s%s?tag=%d&userId=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/circle/followed",
                tag,
                userId,
                pageIndex,
                size,
                time);
        return urlStr;
    }


    /**
     * 发表话题(发表动态)
     * circle/topic POST
     */
    public static String circlePublishTopicUrl() {
        // Is a bare path. The topic content and its circle are not encoded in the URL.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/circle/topic");
        return urlStr;
    }

    /**
     * 获取圈子内的话题列表，根据时间
     * /circle/topics GET
     *
     * @param circleId  圈子id
     * @param pageIndex 第几页
     * @param size      页大小
     * @param time      分页时间戳
     * @return
     */
    public static String circleTopicListUrl(int circleId, int pageIndex, int size, long time) {
        // Uses the usual paging trio after the circle id: (5, 1, 20, 0L) gives
        // "?id=5&page=1&size=20&time=0". The long time is printed in full, with no truncation to
        // int.
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/circle/topics",
                circleId,
                pageIndex,
                size,
                time);
        return urlStr;
    }


    /******************************************* 话题(聊天) *****************************************/

    /**
     * 最新话题 (新版发现)
     * /explore/newest GET
     *
     * @param pageIndex
     * @param visitorId
     * @param size
     * @param time
     * @return
     */
    public static String exploreNewestUrl(int pageIndex, int visitorId, int size, long time) {
        // The parameters start with pageIndex and then visitorId, but the query puts visitor
        // first. Both are ints, so passing them in the wrong order compiles and swaps their
        // meaning. Example: (2, 99, 20, 0) gives "?visitor=99&page=2&size=20&time=0".
        String urlStr = String.format("%s%s?visitor=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/explore/newest",
                visitorId,
                pageIndex,
                size,
                time);
        return urlStr;
    }

    /**
     * 热门话题 (新版)
     * /explore/hot GET
     *
     * @param pageIndex
     * @param visitorId
     * @param size
     * @param time
     */
    public static String exploreHotUrl(int pageIndex, int visitorId, int size, long time) {
        // Has the same visitor-first layout and argument order as exploreNewestUrl. Only the path
        // segment "/explore/hot" differs.
        String urlStr = String.format("%s%s?visitor=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/explore/hot",
                visitorId,
                pageIndex,
                size,
                time);
        return urlStr;
    }

    /******************************************** 音乐相关 ****************************************/

    /**
     * 最近点播
     * /music/newest GET
     *
     * @param pageIndex
     * @param visitorId
     * @param size
     * @param time
     * @return
     */
    public static String musicNewestUrl(int pageIndex, int visitorId, int size, long time) {
        // The music lists reuse the explore argument order (pageIndex, visitorId, size, time) and
        // the same visitor-first query.
        String urlStr = String.format("%s%s?visitor=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/music/newest",
                visitorId,
                pageIndex,
                size,
                time);
        return urlStr;
    }

    /**
     * 热门点播
     * /music/hot GET
     *
     * @param pageIndex
     * @param visitorId
     * @param size
     * @param time
     * @return
     */
    public static String musicHotUrl(int pageIndex, int visitorId, int size, long time) {
        // Is identical to musicNewestUrl apart from the "/music/hot" segment.
        String urlStr = String.format("%s%s?visitor=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/music/hot",
                visitorId,
                pageIndex,
                size,
                time);
        return urlStr;
    }


    /**
     * 喜欢 音乐/music/followed GET
     *
     * @param userId
     * @param pageIndex
     * @param size
     * @param time
     * @return
     */
    public static String musicAttentionUrl(int userId, int pageIndex, int size, long time) {
        // Here the first argument is a user sent as userId rather than visitor, and the query has
        // no visitor field at all.
        String urlStr = String.format("%s%s?userId=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/music/followed",
                userId,
                pageIndex,
                size,
                time);
        return urlStr;
    }

    /**
     * gender: 0 全部, 1男 2女
     *
     * @param pageIndex
     * @param size
     * @param time
     * @param gender
     * @param keyword
     * @return
     */
    public static String exploreUsersUrl(int pageIndex, int size, long time, int gender, String keyword, double longitude, double latitude) {
        // Starts at null. With a non-empty keyword, only a successful encode below fills it; if
        // encoding threw, the method returns null.
        String urlStr = null;
        try {
            // keyword must not be null, because it reaches URLEncoder.encode here before the
            // emptiness test below. Encoding uses form style, so "C# piano" becomes "C%23+piano".
            // %f prints six decimals, so longitude 116.4 appears as "116.400000".
            urlStr = String.format("%s%s?page=%d&size=%d&time=%d&gender=%d&keyword=%s&longitude=%f&latitude=%f",
                    AppConstants.PLATFORM_SERVER_BASE_URL,
                    "/explore/users",
                    pageIndex,
                    size,
                    time,
                    gender,
                    URLEncoder.encode(keyword, "UTF-8"),
                    longitude,
                    latitude);
        } catch (UnsupportedEncodingException e) {
            // Only the stack trace is printed. UTF-8 is a charset every Java platform must
            // support, so this branch is not expected to run.
            e.printStackTrace();
        }

        // Runs after the encoded attempt and overwrites it. An empty keyword first produced
        // "keyword=" with no value, and this branch replaces that with a query that leaves the
        // keyword field out. The gender and coordinate fields appear in both forms.
        if (TextUtils.isEmpty(keyword)) {
            urlStr = String.format("%s%s?page=%d&size=%d&time=%d&gender=%d&longitude=%f&latitude=%f",
                    AppConstants.PLATFORM_SERVER_BASE_URL,
                    "/explore/users",
                    pageIndex,
                    size,
                    time,
                    gender,
                    longitude,
                    latitude);
        }

        return urlStr;
    }

    /**
     * 老师搜索 gender: 0 全部, 1男 2女
     *
     * @param pageIndex
     * @param size
     * @param time
     * @param gender
     * @param keyword
     * @return
     */
    public static String exploreTeachersUrl(int pageIndex, int size, long time, int gender, String keyword, double longitude, double latitude) {
        String urlStr = null;
        try {
            // Uses the same two-step build as exploreUsersUrl on "/explore/teachers", with the
            // same non-null requirement on keyword, because encoding happens first.
            urlStr = String.format("%s%s?page=%d&size=%d&time=%d&gender=%d&keyword=%s&longitude=%f&latitude=%f",
                    AppConstants.PLATFORM_SERVER_BASE_URL,
                    "/explore/teachers",
                    pageIndex,
                    size,
                    time,
                    gender,
                    URLEncoder.encode(keyword, "UTF-8"),
                    longitude,
                    latitude);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // For an empty keyword, replaces the first result with the form that has no keyword field.
        // Any other keyword keeps the encoded form built above.
        if (TextUtils.isEmpty(keyword)) {
            urlStr = String.format("%s%s?page=%d&size=%d&time=%d&gender=%d&longitude=%f&latitude=%f",
                    AppConstants.PLATFORM_SERVER_BASE_URL,
                    "/explore/teachers",
                    pageIndex,
                    size,
                    time,
                    gender,
                    longitude,
                    latitude);
        }
        return urlStr;
    }

    /**
     * 课程搜索/explore/courses GET
     *
     * @param pageIndex
     * @param size
     * @param time
     * @param keyword
     * @param longitude
     * @param latitude
     * @return
     */
    public static String exploreCoursesUrl(int pageIndex, int size, long time, String keyword, double longitude, double latitude) {
        String urlStr = null;
        try {
            // Courses use the short keys lon and lat, where the user and teacher searches use
            // longitude and latitude, and take no gender. The key names are specific to each
            // endpoint, so a shared helper would have to keep them distinct.
            urlStr = String.format("%s%s?page=%d&size=%d&time=%d&keyword=%s&lon=%f&lat=%f",
                    AppConstants.PLATFORM_SERVER_BASE_URL,
                    "/explore/courses",
                    pageIndex,
                    size,
                    time,
                    URLEncoder.encode(keyword, "UTF-8"),
                    longitude,
                    latitude
            );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // This branch follows the same order as the other explore searches: the encoded build
        // comes first, so keyword must be non-null, and it is then replaced for an empty keyword.
        if (TextUtils.isEmpty(keyword)) {
            urlStr = String.format("%s%s?page=%d&size=%d&time=%d&lon=%f&lat=%f",
                    AppConstants.PLATFORM_SERVER_BASE_URL,
                    "/explore/courses",
                    pageIndex,
                    size,
                    time,
                    longitude,
                    latitude
            );
        }
        return urlStr;
    }


    /**
     * 发现查询目录 /explore/menus
     *
     * @return
     */
    public static String exploreMenusUrl() {
        // Returns the string directly without a local variable. The result is just the server base
        // followed by "/explore/menus".
        return String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/explore/menus"
        );
    }


    /**
     * 发现模块
     * /explore GET
     *
     * @return
     */
    public static String exploreUrl() {
        // Adds the value of SectionBean.getSupportedStyle() as the styles parameter. The value is
        // read fresh on every call and inserted without URL encoding, so it must already be in URL
        // form.
        return String.format("%s%s?styles=%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/explore", SectionBean.getSupportedStyle());
    }

    /******************************************* Friendship ***************************************/

    /**
     * 获取关系联系人信息 /friendship/contacts GET
     *
     * @param userId
     * @param pageIndex
     * @param size
     * @param time
     * @return
     */
    public static String friendshipContactsUrl(int userId, int pageIndex, int size, long time) {
        // The five friendship list builders (contacts, friends, followed, fans, blacklist) share
        // the userId/page/size/time layout. Only the last path segment selects the list.
        String urlStr = String.format("%s%s?userId=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/friendship/contacts",
                userId,
                pageIndex,
                size,
                time
        );
        return urlStr;
    }

    /**
     * 获取关系列表 /friendship/friends GET
     *
     * @param userId
     * @param pageIndex
     * @param size
     * @param time
     * @return
     */
    public static String friendshipUrl(int userId, int pageIndex, int size, long time) {
        // (3, 1, 20, 0) gives "/friendship/friends?userId=3&page=1&size=20&time=0". The other list
        // builders produce the same query.
        String urlStr = String.format("%s%s?userId=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/friendship/friends",
                userId,
                pageIndex,
                size,
                time
        );
        return urlStr;
    }

    /**
     * 关注列表 /friendship/followed GET
     * @param userId
     * @param pageIndex
     * @param size
     * @param time
     * @return
     */
    public static String friendshipFollowedUrl(int userId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?userId=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/friendship/followed",
                userId,
                pageIndex,
                size,
                time
        );
        return urlStr;
    }

    /**
     * 粉丝列表 /friendship/fans GET
     * @param userId
     * @param pageIndex
     * @param size
     * @param time
     * @return
     */
    public static String friendshipFansUrl(int userId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?userId=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/friendship/fans",
                userId,
                pageIndex,
                size,
                time
        );
        return urlStr;
    }

    /**
     * /friendship/blacklist GET
     * @param userId
     * @param pageIndex
     * @param size
     * @param time
     * @return
     */
    public static String friendshipBlacklistUrl(int userId, int pageIndex, int size, long time) {
        // Follows the same userId/page/size/time layout as the other friendship lists, on
        // "/friendship/blacklist".
        String urlStr = String.format("%s%s?userId=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/friendship/blacklist",
                userId,
                pageIndex,
                size,
                time
        );
        return urlStr;
    }


    /**
     * 关注用户 GET
     * /friendship/follow
     * @return
     */
    public static String friendshipFollowUrl() {
        // follow, unfollow, black and unblack all return bare paths. The target user is not part
        // of any URL built by these four.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/friendship/follow"
        );
        return urlStr;
    }

    /**
     * 取消关注 /friendship/unfollow GET
     *
     * @return
     */
    public static String friendshipUnFollowUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/friendship/unfollow"
        );
        return urlStr;
    }

    /**
     * 拉黑 /friendship/black GET
     *
     * @return
     */
    public static String friendshipBlackUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/friendship/black"
        );
        return urlStr;
    }

    /**
     * 取消拉黑 /friendship/unblack GET
     *
     * @return
     */
    public static String friendshipUnBlackUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/friendship/unblack"
        );
        return urlStr;
    }


    /*******************************************礼物相关 Api ******************************************/

    /**
     * 查询礼物列表：/gift GET
     *
     * @param userId
     * @param size
     * @return
     */
    public static String giftListUrl(int userId, int size) {
        // Takes only userId and size, with no page or time, so the URL carries no paging cursor.
        // (7, 30) gives "/gift?userId=7&size=30".
        String urlStr = String.format("%s%s?userId=%d&size=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/gift",
                userId,
                size
        );
        return urlStr;
    }

    /**
     * 新人免费抽花 /gift/flower POST
     *
     * @return
     */
    public static String giftFlowerUrl() {
        // Is a bare path under "/gift/", like giftPresentUrl and the two music gift builders.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/gift/flower"
        );
        return urlStr;
    }

    /**
     * 抽奖 /reward/coins GET
     */
    public static String rewardCoinsUrl() {
        // The reward builders use "/reward/" rather than "/gift/", so coin draws, gift use and
        // coin gifting sit apart from the gift paths.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/reward/coins"
        );
        return urlStr;
    }

    /**
     * 享用礼物 /reward/gifts GET
     *
     * @return
     */
    public static String rewardGiftsUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/reward/gifts"
        );
        return urlStr;
    }

    /**
     * 赠送礼物汇总 /gift/summary GET
     *
     * @param userId
     * @return
     */
    public static String giftSummaryUrl(int userId) {
        // Takes a single userId, e.g. 7 gives "/gift/summary?userId=7". Summaries have no paging
        // fields.
        String urlStr = String.format("%s%s?userId=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/gift/summary",
                userId
        );
        return urlStr;
    }

    /**
     * 礼物赠送
     * /gift/present POST
     *
     * @return
     */
    public static String giftPresentUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/gift/present"
        );
        return urlStr;
    }

    /**
     * 金币赠送
     * /reward/present POST
     *
     * @return
     */
    public static String coinPresentUrl() {
        // Coin gifting goes to "/reward/present", not to a path under "/gift", even though it sits
        // beside giftPresentUrl.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/reward/present"
        );
        return urlStr;
    }

    /**
     * 音乐赠礼 /gift/presentmusic POST
     *
     * @return
     */
    public static String giftPresentMusicUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/gift/presentmusic"
        );
        return urlStr;
    }

    /**
     * 音乐随机赠礼 /gift/randompresentmusic post
     *
     * @return
     */
    public static String giftRandomPresentMusicUrl() {
        // Is a bare path. The music and the gift chosen at random are not in the URL.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/gift/randompresentmusic"
        );
        return urlStr;
    }

    /**
     * 兑换值VIP信息
     * /item/vip GET
     * @return
     */
    public static String itemVipInfoUrl(boolean isRedeem) {
        String urlStr;
        // The boolean is mapped to 1 or 0 because %d cannot format a boolean and would throw
        // IllegalFormatConversionException. true gives "?isRedeem=1".
        urlStr = String.format("%s%s?isRedeem=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item/vip",
                isRedeem ? 1 : 0
        );

        return urlStr;
    }

    /**
     * 兑换游币信息
     * /item/coin GET
     * @return
     */
    public static String itemCoinInfoUrl() {
        String urlStr;
        urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item/coin"
        );
        return urlStr;
    }

    /**
     * 得到可兑换的物品
     * /item/redeem GET
     * @param type
     * @return
     */
    public static String itemRedeemUrl(String type) {
        String urlStr;
        // type must not be null, because equalsIgnoreCase is called on it. "cash" in any letter
        // case, e.g. "CASH", switches to the separate "/item/cash" path with no query. Every other
        // value goes to "/item/redeem?type=<value>" unencoded.
        if (type.equalsIgnoreCase("cash")) {
            urlStr = String.format("%s%s",
                    AppConstants.PLATFORM_SERVER_BASE_URL,
                    "/item/cash"
            );
        } else {
            urlStr = String.format("%s%s?type=%s",
                    AppConstants.PLATFORM_SERVER_BASE_URL,
                    "/item/redeem",
                    type
            );
        }
        return urlStr;
    }

    /**
     * 兑换指定:业务接口
     * 可兑换的实物 /item/realityredeem?type=
     * @param type
     * @return
     */
    public static String itemRealityRedeemUrl(String type) {
        String urlStr;
        // type is inserted with %s as given. Unlike itemRedeemUrl, no value switches this method
        // to a different path.
        urlStr = String.format("%s%s?type=%s" ,
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item/realityredeem",
                type
                );
        return urlStr;
    }

    /**
     * 虚拟物品 /item/virtual GET
     *
     * @param page
     * @param size
     * @param time
     * @return
     */
    public static String itemVirtualUrl(int page, int size, int time) {
        // time is an int here, while most paged builders take a long. %d formats either width the
        // same way, so (1, 10, 0) gives "?page=1&size=10&time=0".
        String urlStr = String.format("%s%s?page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item/virtual",
                page,
                size,
                time

        );
        return urlStr;
    }
    /**
     * 虚拟物品可兑换的物品 /item/virtual GET?isRedeem=1&page=1&size=10&time=0&redeems=|2|3|
     * @param page
     * @param size
     * @param time
     * @return
     */
    public static String itemVirtualUrl(int page, int size, int time, String redeems) {
        // This overload always writes isRedeem=1 first and passes redeems through unencoded. A
        // value made of ids fenced by '|' keeps those characters literally in the URL.
        String urlStr = String.format("%s%s?isRedeem=1&page=%d&size=%d&time=%d&redeems=%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item/virtual",
                page,
                size,
                time,
                redeems
        );
        return urlStr;
    }

    /**
     * 实体物品
     * @param page
     * @param size
     * @param time
     * @param redeems
     * @return
     */
    public static String itemRealityUrl(int page, int size, int time, String redeems) {
        // Builds the same redeem query as the four-argument itemVirtualUrl, on "/item/reality"
        // instead of "/item/virtual".
        String urlStr = String.format("%s%s?isRedeem=1&page=%d&size=%d&time=%d&redeems=%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item/reality",
                page,
                size,
                time,
                redeems
        );
        return urlStr;
    }

    /**
     * 热门物品 /item/hot GET
     *
     * @param page
     * @param size
     * @param time
     * @return
     */
    public static String itemHotUrl(int page, int size, int time) {
        // Uses the int page/size/time trio with no id. (2, 10, 0) gives
        // "/item/hot?page=2&size=10&time=0".
        String urlStr = String.format("%s%s?page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item/hot",
                page,
                size,
                time
        );
        return urlStr;
    }

    /**
     * 分类物品 /item/category GET
     *
     * @param id
     * @param page
     * @param size
     * @param time
     * @return
     */
    public static String itemCategoryUrl(int id, int page, int size, long time) {
        // Shares the "/item/category" path with the no-argument overload below. Only the presence
        // of the id and paging fields tells the two requests apart.
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item/category",
                id,
                page,
                size,
                time
        );
        return urlStr;
    }

    /**
     * 物品分类 /item/category GET
     *
     * @return
     */
    public static String itemCategoryUrl() {
        // This is the same path as the paged overload, but with no query at all.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item/category"
        );
        return urlStr;
    }

    /**
     * 物品详情 /item?id=
     *
     * @param itemId
     * @return
     */
    public static String itemDetailUrl(int itemId) {
        // The item id is sent under id, e.g. 33 gives "/item?id=33".
        String urlStr = String.format("%s%s?id=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item",
                itemId
        );
        return urlStr;
    }


    /****************************************** 消息操作相关 *****************************************/

    /**
     * 消息查询 /message GET
     *
     * @param messageId
     * @param pageIndex
     * @param size
     * @param time
     * @return
     */
    public static String messageListUrl(int messageId, int pageIndex, int size, long time) {
        // messageId is sent as id, followed by the usual page/size/time fields.
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/message",
                messageId,
                pageIndex,
                size,
                time
        );
        return urlStr;
    }

    /**
     * 新消息通知 /message/badge
     *
     * @param userId
     * @return
     */
    public static String messageBadgeUrl(int userId) {
        // The user id is sent under the key id, not userId, so 7 gives "/message/badge?id=7".
        String urlStr = String.format("%s%s?id=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/message/badge",
                userId
        );
        return urlStr;
    }

    /**************************************** 音乐相关 ***************************************/

    /**
     * 音乐详情信息 /music?id= GET
     *
     * @param musicId
     * @param albumId
     * @return
     */
    public static String musicDetailInfoUrl(int musicId, int albumId) {
        String urlStr;
        // Builds only "/music?id=<musicId>", with no visitor or styles. The three-argument
        // overload below builds the fuller form.
        urlStr = String.format("%s%s?id=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/music",
                musicId
        );
        return urlStr;
    }

    /**
     * 专辑内的音乐列表 /music/album
     *
     * @param id
     * @param page
     * @param size
     * @param time
     * @return
     */
    public static String musicAlbumDetailInfoUrl(int id,int page,int size,long time){
        String urlStr;
        // The id argument is sent as albumId, e.g. (6, 1, 20, 0) gives
        // "?albumId=6&page=1&size=20&time=0".
        urlStr = String.format("%s%s?albumId=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/music/album",
                id,
                page,
                size,
                time
        );
        return urlStr;
    }
    /**
     * 音乐详情信息 /music GET
     *
     * @param musicId
     * @param albumId
     * @param visitor
     * @return
     */
    public static String musicDetailInfoUrl(int musicId, int albumId, int visitor) {
        String urlStr;
        // Starts from the id-only form, in which %s prints the int the same way %d would. The two
        // checks below may replace this string, so their order decides the final query.
        urlStr = String.format("%s%s?id=%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/music",
                musicId
        );

        // A positive album id replaces the id-only query with an album-only one. musicId 0 and
        // albumId 7 give "/music?albumId=7".
        if (albumId > 0) {
            urlStr = String.format("%s%s?albumId=%s",
                    AppConstants.PLATFORM_SERVER_BASE_URL,
                    "/music",
                    albumId
            );
        }

        // When both ids are positive, this replaces the album-only form, so 5 and 7 give
        // "?id=5&albumId=7". If neither is positive, the id-only form stays, even for musicId 0.
        if (musicId > 0 && albumId > 0) {
            urlStr = String.format("%s%s?id=%s&albumId=%s",
                    AppConstants.PLATFORM_SERVER_BASE_URL,
                    "/music",
                    musicId,
                    albumId
            );
        }

        // visitor is added only when it is positive. Every branch above has already opened a query
        // with '?', so appending "&visitor=…" keeps the URL well formed.
        if (visitor > 0) {
            urlStr = String.format("%s&visitor=%s", urlStr, visitor);
        }

        // styles is appended to every result as the last step. A full example is
        // "/music?id=5&albumId=7&visitor=3&styles=<supported styles>".
        return String.format("%s&styles=%s", urlStr, SectionBean.getSupportedStyle());
    }

    /**
     * 保存音乐 /music/save GET
     *
     * @return
     */
    public static String musicSaveUrl() {
        // "/music/save" and "/music/save2" below are distinct endpoints. The two builders differ
        // only in that suffix.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/music/save"
        );
        return urlStr;
    }

    /**
     * 保存音乐新接口 /music/save2 POST
     *
     * @return
     */
    public static String musicSaveUrl2() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/music/save2"
        );
        return urlStr;
    }

    /**
     * 发布音乐评论 /music/comment POST
     */
    public static String musicCommentUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/music/comment"
        );
        return urlStr;
    }

    /**
     * 音乐like /music/like POST
     *
     * @return
     */
    public static String musicLikeUrl() {
        // Is a bare POST path. The music being liked is not in the URL.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/music/like"
        );
        return urlStr;
    }

    /**
     * 音乐购买 /music/purchase POST
     *
     * @return
     */
    public static String musicPurchaseUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/music/purchase"
        );
        return urlStr;
    }

    /**
     * 音乐评论列表 /music/comments GET
     *
     * @param musicId
     * @param pageIndex
     * @param size
     * @param time
     * @return
     */
    public static String musicCommentListUrl(int musicId, int pageIndex, int size, long time) {
        // musicId is sent as id, followed by page/size/time, e.g. (9, 1, 30, 0) gives
        // "?id=9&page=1&size=30&time=0".
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/music/comments",
                musicId,
                pageIndex,
                size,
                time
        );
        return urlStr;
    }

    /**
     * 音乐收入 /music/reward
     *
     * @return
     */
    public static String musicRewardUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/music/reward"
        );
        return urlStr;
    }


    /********************************************* 订单相关 ********************************************/

    /**
     * 查询订单 GET
     *
     * @return
     */
    public static String orderStatus(String tradeNo) {
        // tradeNo is inserted with %s and is not encoded. A null value appears as the text "null"
        // in the query.
        String urlStr = String.format("%s%s?tradeNo=%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/order/status",
                tradeNo
        );
        return urlStr;
    }


    /************************************* 支付信息相关 ****************************************/

    /**
     * 支付状态 /pay_trade/status GET
     *
     * @return
     */
    public static String payTradeStatus(String id) {
        // The id is a String inserted unencoded under the key id on "/pay_trade/status".
        String urlStr = String.format("%s%s?id=%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/pay_trade/status",
                id
        );
        return urlStr;
    }

    /**
     * 取消支付 /pay/cancel POST
     *
     * @return
     */
    public static String payCancel() {
        // Is a bare path. The payment to cancel is not identified in the URL.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/pay/cancel"
        );
        return urlStr;
    }

    /***************************************** 个人中心相关 ******************************************/

    /**
     * 个人动态列表 /personal/topics GET
     *
     * @param userId    用户id
     * @param pageIndex 分页index
     * @param size      分页大小
     * @param time      分页时间戳
     */
    public static String personalTopicListUrl(int userId, int pageIndex, int size, long time) {
        // The user is sent as id. "/personal/topics" here and "/personal/topic" in
        // personalTopicUrl further down are separate endpoints.
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/personal/topics",
                userId,
                pageIndex,
                size,
                time
        );
        return urlStr;
    }

    /**
     * Personal Topic Comment List GET
     * 个人中心-评论列表
     *
     * @param userId
     * @param pageIndex
     * @param size
     * @param time
     * @return
     */
    public static String personalCommentTopicListUrl(int userId, int pageIndex, int size, long time) {
        // Has the same id/page/size/time layout as personalTopicListUrl, on
        // "/personal/commentTopics".
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/personal/commentTopics",
                userId,
                pageIndex,
                size,
                time
        );
        return urlStr;
    }

    /**
     * 个人音乐列表 GET
     *
     * @param userId
     * @param visitorId
     * @param pageIndex
     * @param size
     * @param time
     * @return
     */
    public static String personalMusicListUrl(int userId, int visitorId, int pageIndex, int size, long time) {
        // Always ends with video=1, which no argument can turn off. (4, 9, 1, 20, 0) gives
        // "?id=4&visitor=9&page=1&size=20&time=0&video=1".
        String urlStr = String.format("%s%s?id=%d&visitor=%d&page=%d&size=%d&time=%d&video=1",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/personal/musics",
                userId,
                visitorId,
                pageIndex,
                size,
                time
        );
        return urlStr;
    }

    /****************************************** 系统配置相关 *****************************************/

    /**
     * /sys/config GET
     *
     * @return
     */
    public static String sysConfigUrl(int userId, String bid, String bvrs, String osType, float imversion) {
        // %.1f rounds imversion to one decimal, so 3f gives "imVersion=3.0" and 2.5f gives
        // "imVersion=2.5". bid, bvrs and osType are inserted unencoded.
        String urlStr = String.format("%s%s?userId=%d&bid=%s&bvrs=%s&os=%s&imVersion=%.1f",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/sys/config",
                userId,
                bid,
                bvrs,
                osType,
                imversion
        );
        return urlStr;
    }

    public static String sysConfigUrl(String bid, String bvrs, String osType) {
        // Hits the same "/sys/config" endpoint but leaves out userId and imVersion, sending only
        // the three strings.
        String urlStr = String.format("%s%s?bid=%s&bvrs=%s&os=%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/sys/config",
                bid,
                bvrs,
                osType
        );
        return urlStr;
    }

    /****************************************** talk/topic 请求地址 ***********************************/

    /**
     * /talk?id=&visitor=  GET
     *
     * @param topicId
     * @return
     */
    public static String topicDetailInfoUrl(int topicId) {
        // visitor is not an argument. It is read from
        // AccountInfoManager.sharedManager().loginUserId() when the URL is built, so the result
        // carries whatever user is logged in at that moment.
        String urlStr = String.format("%s%s?id=%d&visitor=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/talk",
                topicId,
                AccountInfoManager.sharedManager().loginUserId()
        );
        return urlStr;
    }

    /**
     * /talk/comment POST
     *
     * @return
     */
    public static String topicCommentUrl() {
        // The talk comment, like and unlike builders return bare paths. The topic and comment text
        // are not in these URLs.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/talk/comment"
        );
        return urlStr;
    }

    /**
     * talk/like POST
     *
     * @return
     */
    public static String topicLikeUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/talk/like"
        );
        return urlStr;
    }

    /**
     * talk/unlike POST
     *
     * @return
     */
    public static String topicUnLikeUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/talk/unlike"
        );
        return urlStr;
    }

    /**
     * talk/comments GET
     *
     * @param topicId
     * @param pageIndex
     * @param size
     * @param time
     * @return
     */
    public static String topicCommentListUrl(int topicId, int pageIndex, int size, long time) {
        // topicId is sent as id with the usual paging fields. topicLikeUserListUrl below uses the
        // same layout on "/talk/likeusers".
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/talk/comments",
                topicId,
                pageIndex,
                size,
                time

        );
        return urlStr;
    }

    /**
     * talk/likeusers GET
     *
     * @param topicId
     * @param pageIndex
     * @param size
     * @param time
     * @return
     */
    public static String topicLikeUserListUrl(int topicId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/talk/likeusers",
                topicId,
                pageIndex,
                size,
                time
        );
        return urlStr;
    }

    /****************************************** 任务相关: ***************************************/

    /**
     * 任务列表: /task GET
     *
     * @param userId
     * @return
     */
    public static String taskListUrl(int userId) {
        // Only userId is sent. Tasks and task records are not paged through the URL.
        String urlStr = String.format("%s%s?userId=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/task",
                userId
        );
        return urlStr;
    }

    /**
     * 任务(奖励)列表:/task/records
     *
     * @param userId
     * @return
     */
    public static String taskRecordsUrl(int userId) {
        String urlStr = String.format("%s%s?userId=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/task/records",
                userId
        );
        return urlStr;
    }

    /**
     * 任务执行：/task/execute POST
     *
     * @return
     */
    public static String taskExecuteUrl() {
        // Is a bare path. Which task runs is not part of this URL.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/task/execute"
        );
        return urlStr;
    }



    /**************************************** 老师模块相关: *************************************/

    /**
     * 老师信息： /teacher/summary GET
     *
     * @param userId
     * @return
     */
    public static String teacherSummary(int userId) {
        // userId 5 gives "/teacher/summary?userId=5".
        String urlStr = String.format("%s%s?userId=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/teacher/summary",
                userId
        );
        return urlStr;
    }

    /**
     * 授课课程 /teacher/courses GET
     *
     * @param userId
     * @param pageNum
     * @param pageSize
     * @param lastTime
     * @return
     */
    public static String teacherCourses(int userId, int pageNum, int pageSize, long lastTime) {
        // The parameter names differ (pageNum, pageSize, lastTime), but they fill the same page,
        // size and time keys as the other paged builders.
        String urlStr = String.format("%s%s?userId=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/teacher/courses",
                userId,
                pageNum,
                pageSize,
                lastTime
        );
        return urlStr;
    }

    /**
     * 设置课表 /teacher/modifyschedule POST
     *
     * @return
     */
    public static String teachModifyScheduleUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/teacher/modifyschedule"
        );
        return urlStr;
    }

    /*************************************课程相关 *****************************************************/

    /**
     * 课程的信息：/course?id= GET
     *
     * @param courseId
     * @return
     */
    public static String courseInfo(int courseId) {
        // The course id is sent as id, e.g. 21 gives "/course?id=21".
        String urlStr = String.format("%s%s?id=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/course",
                courseId
        );
        return urlStr;
    }

    /**
     * 课程的保存/更新： /course/save POST
     *
     * @return
     */
    public static String courseSave() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/course/save"
        );
        return urlStr;
    }

    /**
     * 删除课程： /course/destroy?id= GET
     *
     * @return
     */
    public static String courseDestroy(int courseId) {
        // Deletion is addressed by the id in this URL's query, e.g. 21 gives
        // "/course/destroy?id=21".
        String urlStr = String.format("%s%s?id=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/course/destroy",
                courseId
        );
        return urlStr;
    }

    /********************************微信支付************************************************/

    /**
     * 购买游币： /wxpay/itemtrade2 POST
     *
     * @return
     */
    public static String weixinPayCoinTradeUrl() {
        // Mirrors alipayCoinTradeUrl under "/wxpay/" with the same "itemtrade2" suffix. It is
        // written on one line, but the format is the same.
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/wxpay/itemtrade2");
        return urlStr;
    }

    /**
     * 礼物汇总支付： /wxpay/itemtradepay
     *
     * @return
     */
    public static String weixinPayItemTradeUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/wxpay/itemtradepay");
        return urlStr;
    }

    /**
     * 场次汇总支付: /wxpay/concerttradepay POST
     *
     * @return
     */
    public static String weixinPayConcertTradeUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/wxpay/concerttradepay");
        return urlStr;
    }

    /***************************************** IM ********************************************************/

    public static String impullUrl(int userId) {
        // The IM pull and config builders both take only userId, e.g. 3 gives "/im/pull?userId=3".
        String urlStr = String.format("%s%s?userId=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/im/pull",
                userId
        );
        return urlStr;
    }

    public static String imConfigUrl(int userId) {
        String urlStr = String.format("%s%s?userId=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/im/config",
                userId
        );
        return urlStr;
    }
    /****************************************** 手机验证码 ***********************************************/

    /**
     * GET 验证手机号
     * @param phone
     * @return
     */
    public static String checkCodeUrl(String phone) {
        // phone is inserted with %s as given and is not URL-encoded.
        String urlStr = String.format("%s%s?phone=%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/phone/checkcode",
                phone
        );
        return urlStr;
    }

    /**
     * 音乐试听页面
     * @param musicId
     * @return
     */
    public static String musicWebUrl(String musicId) {
        // Uses PLATFORM_MUSIC_WEB_SERVER, the base that musicAppUrl, devicePianoUrl and
        // accountForgetpwd also use, rather than the API server base.
        String urlStr = String.format("%s%s?id=%s",
                AppConstants.PLATFORM_MUSIC_WEB_SERVER,
                "/music",
                musicId
        );
        return urlStr;
    }

    /***************************** APP *****************************************************************/
    /**
     * 应用展示页面
     * @param appId
     * @return
     */
    public static String musicAppUrl(String appId) {
        String urlStr = String.format("%s%s?id=%s",
                AppConstants.PLATFORM_MUSIC_WEB_SERVER,
                "/app",
                appId
        );
        return urlStr;
    }

    /**
     * 上传token
     * @return
     */
    public static String tokenUploadUrl() {
        // Is a bare path on the server base. The token value is not part of the URL.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/apns/tokenupload"
        );
        return urlStr;
    }

    /******************** 老师相关 ************************************************************/

    /**
     * 修改老师的位置信息 /teacher/modifylocation POST
     * @return
     */
    public static String teacherModifyLocationUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/teacher/modifylocation"
        );
        return urlStr;
    }

    /**
     * 老师认证信息 teacher/certification
     * @param userId
     * @return
     */
    public static String teacherCertificationUrl(int userId) {
        // userId 5 gives "/teacher/certification?userId=5".
        String urlStr = String.format("%s%s?userId=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/teacher/certification",
                userId
        );
        return urlStr;
    }

    /**
     * 老师申请 teacher/apply
     * @param userId
     * @return
     */
    public static String teacherApplyUrl(int userId) {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/teacher/apply"
        );
        return urlStr;
    }
    /******************** 兑换实体物品 ************************************************************/


    /**
     * 人民币汇率 item/rmb GET
     * @return
     */
    public static String itemRmbUrl() {
        // Is a bare path with no query.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item/rmb"
        );
        return urlStr;
    }

    public static String cashInfoUrl(int userId) {
        // userId 7 gives "/cash/info?userId=7".
        String urlStr = String.format("%s%s?userId=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/cash/info",
                userId
        );
        return urlStr;
    }

    public static String cashTradeUrl(int userId, int pageIndex, int size, long time) {
        // The cash trades, cash records and coin trades builders share the userId/page/size/time
        // layout and differ only in their path.
        String urlStr = String.format("%s%s?userId=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/cash/trades",
                userId,
                pageIndex,
                size,
                time
        );
        return urlStr;
    }

    public static String cashApplyUrl() {
        // Is a bare path. The amount and account are not in the URL.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/cash/apply"
        );
        return urlStr;
    }

    public static String cashRecordsUrl(int userId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?userId=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/cash/records",
                userId,
                pageIndex,
                size,
                time
        );
        return urlStr;

    }

    /**
     * 游币交易记录 /coin/trades
     * @return
     */
    public static String coinTradeUrl(int userId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?userId=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/coin/trades",
                userId,
                pageIndex,
                size,
                time
        );
        return urlStr;

    }

    /*********************************   Dating 相关************************************************************/

    /**
     * dating/teachers
     * @param keywords
     * @param lon
     * @param lat
     * @param range
     * @return
     */
    public static String datingTeacherUrl(String keywords, float lon, float lat, float range) {
        // The form without keywords is built first, so it remains the result when keywords is
        // empty or encoding fails. The float coordinates print with six decimals, e.g. lon 121.5f
        // becomes "121.500000".
        String urlStr = String.format("%s%s?lon=%f&lat=%f&range=%f",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/dating/teachers",
                lon,
                lat,
                range
        );
        // keywords must not be null, because isEmpty is called on it. Unlike the explore searches,
        // an empty value skips encoding altogether.
        if (!keywords.isEmpty()) {
            try {
                // The encoded keywords field is appended last, so "rock band" becomes
                // "keywords=rock+band".
                urlStr = String.format("%s%s?lon=%f&lat=%f&range=%f&keywords=%s",
                        AppConstants.PLATFORM_SERVER_BASE_URL,
                        "/dating/teachers",
                        lon,
                        lat,
                        range,
                        URLEncoder.encode(keywords, "UTF-8")
                );
            } catch (UnsupportedEncodingException e) {
                // Only the stack trace is printed, and the form without keywords built above is
                // returned.
                e.printStackTrace();
            }
        }
        return urlStr;
    }

    // 请求实时演唱会
    public static String datingConcertsUrl(float lon, float lat, float range, int list) {
        // list is passed through as an int. datingConcertsListUrl below fixes list at 1 and takes
        // double coordinates instead of float.
        String urlStr = String.format("%s%s?lon=%f&lat=%f&range=%f&list=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/dating/concerts",
                lon,
                lat,
                range,
                list
        );
        return urlStr;
    }

    /**
     * 约歌手
     * @param lon
     * @param lat
     * @param range
     * @return
     */
    public static String datingUsersUrl(float lon, float lat, float range) {
        // Has the same lon/lat/range query as datingTeacherUrl without keywords, on
        // "/dating/users".
        String urlStr = String.format("%s%s?lon=%f&lat=%f&range=%f",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/dating/users",
                lon,
                lat,
                range
        );
        return urlStr;
    }

    /**
     * 演唱会交易记录
     * @param userId
     * @param pageIndex
     * @param size
     * @param time
     * @return
     */
    public static String concertTradeRecordsUrl(int userId, int pageIndex, int size, long time) {
        // Uses the userId/page/size/time layout on "/concert_trade/records".
        String urlStr = String.format("%s%s?userId=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/concert_trade/records",
                userId,
                pageIndex,
                size,
                time
        );
        return urlStr;
    }

    /**
     * 修改密码 /user/changepwd
     * @return
     */
    public static String userModifyPasswordUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/user/changepwd"
        );
        return urlStr;
    }

    /**
     * /concert_trade/order2
     * @return
     */
    public static String concertTradeOrderUrl() {
        // Builds the same "/concert_trade/order2" path that concertTradeOrder2Url below returns.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/concert_trade/order2"
        );
        return urlStr;
    }

    /**
     * 场次购买
     * @return
     */
    public static String concertTradeOrder2Url() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/concert_trade/order2"
        );
        return urlStr;
    }

    /**
     * 礼物购买
     * @return
     */
    public static String concertTradeOrder3Url() {
        // Ends in "order3", beside the order2 builders, on the same "/concert_trade/" subtree.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/concert_trade/order3"
        );
        return urlStr;
    }

    public static String concertTradeServiceUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/concert_trade/service"
        );

        return urlStr;
    }

    public static String datingTeacherCourses(int userId, String keywords) {
        // Uses the same fallback pattern as datingTeacherUrl: the URL with only userId stays
        // unless keywords is non-empty and encodes. keywords must not be null.
        String urlStr = String.format("%s%s?userId=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/dating/courses",
                userId
        );
        if (!keywords.isEmpty()) {
            try {
                urlStr = String.format("%s%s?userId=%d&keywords=%s",
                        AppConstants.PLATFORM_SERVER_BASE_URL,
                        "/dating/courses",
                        userId,
                        URLEncoder.encode(keywords, "UTF-8")
                );
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return urlStr;
    }

    public static String datingSearchRecommendUrl(float lon, float lat, int userId) {
        // userId comes first in the query even though it is the last parameter. (1.5f, 2.5f, 8)
        // gives "?userId=8&lon=1.500000&lat=2.500000".
        String urlStr = String.format("%s%s?userId=%d&lon=%f&lat=%f",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/dating/searchrecommend",
                userId,
                lon,
                lat
        );

        return urlStr;
    }

    public static String datingConcertsListUrl(double lon, double lat, float range) {
        // The double coordinates go through %f the same way the floats do elsewhere, with six
        // decimals, and list is always 1.
        String urlStr = String.format("%s%s?lon=%f&lat=%f&range=%f&list=1",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/dating/concerts",
                lon,
                lat,
                range
        );
        return urlStr;
    }

    /********************************* 课程交易模块 *****************************************************/

    /**
     * 创建课程交易订单
     * @return
     */
    public static String courseTradeOrderUrl() {
        // All course trade builders use "/course_trade" on the server base. Only
        // courseTradeOrderInfo carries an id; the rest build bare paths.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/course_trade/order"
        );
        return urlStr;
    }

    /**
     * 订单信息
     * @param orderId
     * @return
     */
    public static String courseTradeOrderInfo(int orderId) {
        // The order id is sent as id on "/course_trade" with no further segment, e.g. 4 gives
        // "/course_trade?id=4".
        String urlStr = String.format("%s%s?id=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/course_trade",
                orderId
        );
        return urlStr;

    }

    /**
     * 备注课表的地点时间
     * @return
     */
    public static String courseTradeRemarkUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/course_trade/remark"
        );
        return urlStr;
    }

    /**
     * 接受订单
     * @return
     */
    public static String courseTradeAcceptUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/course_trade/accept"
        );
        return urlStr;
    }

    /**
     * 支付
     * @return
     */
    public static String courseTradePayUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/course_trade/pay"
        );
        return urlStr;
    }

    /**
     * 评分
     * @return
     */
    public static String courseTradeGradeUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/course_trade/grade"
        );
        return urlStr;
    }

    /**
     * 续课
     * @return
     */
    public static String courseTradeRenewalUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/course_trade/renewal"
        );
        return urlStr;
    }

    /**
     * 取消订单
     * @return
     */
    public static String courseTradeCancelUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/course_trade/cancel"
        );
        return urlStr;
    }

    /*********************************** ADS ******************************************************/

    /**
     * 请求推送广告信息
     * @return
     */
    public static String adsExploreUrl() {
        // The ad builders differ only in their last path segment, except adsPostUrl, which adds a
        // postId.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/ad/explore"
        );
        return urlStr;
    }

    public static String adsStoreUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/ad/store"
        );
        return urlStr;
    }

    /**
     * 广告详情
     */
    public static String adsPostUrl(int postId) {
        // postId 12 gives "/ad/post?postId=12".
        String urlStr = String.format("%s%s?postId=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/ad/post",
                postId
        );
        return urlStr;
    }

    /**
     * 弹出窗口广告
     * @return
     */
    public static String adsPopupUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/ad/popup"
                );
        return urlStr;
    }

    /*********************************** 演唱会 **********************************************************/

    public static String concertUrl(int cid) {
        // Uses "/concert" with id, while concertTradeUrl below uses "/concert_trade" with id. Both
        // take a single int.
        String urlStr = String.format("%s%s?id=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/concert",
                cid
        );
        return urlStr;
    }

    public static String concertTradeUrl(int oid) {
        String urlStr = String.format("%s%s?id=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/concert_trade",
                oid
        );
        return urlStr;
    }

    /**
     * 得到演唱会订单-场次
     * /concert/trades
     * @param cid concert id
     * @param pageIndex
     * @param size
     * @param time
     * @return
     */
    public static String concertTradesUrl(int cid, int pageIndex, int size, long time) {
        // The concert id is sent as id with paging fields on "/concert/trades".
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/concert/trades",
                cid,
                pageIndex,
                size,
                time
        );
        return urlStr;
    }

    /**
     * 得到演唱会订单-礼物
     * @param cid
     * @param pageIndex
     * @param size
     * @param time
     * @return
     */
    public static String concertTrades2Url(int cid, int pageIndex, int size, long time) {
        // Has the same layout as concertTradesUrl, but the path is "/concert/trades2".
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/concert/trades2",
                cid,
                pageIndex,
                size,
                time
        );
        return urlStr;
    }

    /**
     *  /concert_trade/cashpay
     *  演唱会礼物
     * @return
     */
    public static String concertTradeCashPayUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/concert_trade/cashpay"
        );
        return urlStr;
    }

    /**
     * 应援团
     * @param cid
     * @param pageIndex
     * @param size
     * @param time
     * @return
     */
    public static String concertSupportusersUrl(int cid, int pageIndex, int size, long time) {
        // Uses the same id/page/size/time layout on "/concert/supportusers".
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/concert/supportusers",
                cid,
                pageIndex,
                size,
                time
        );
        return urlStr;
    }
    /*********************************** 音乐课堂 **********************************************************/

    /**
     * 请求音乐课表
     * classroom/commend?page=1&size=20&time=0&visitor=
     * @param page
     * @param size
     * @param time
     * @param visitor
     * @return
     */
    public static String classroomCommendUrl(int page, int size, long time, int visitor) {
        // visitor comes last here, whereas the explore and music lists put it first. (1, 20, 0, 9)
        // gives "?page=1&size=20&time=0&visitor=9".
        String urlStr = String.format("%s%s?page=%d&size=%d&time=%d&visitor=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/classroom/commend",
                page,
                size,
                time,
                visitor
        );
        return urlStr;
    }

    /**
     * 课表详情
     * @param classroomId
     * @param visitor
     * @return
     */
    public static String classroomDetailUrl(String classroomId, int visitor) {
        // Classroom detail, comments, likes and posting all use "/post" paths, not a "/classroom"
        // path. The id is a String here and is inserted unencoded.
        String urlStr = String.format("%s%s?id=%s&visitor=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/post",
                classroomId,
                visitor
        );
        return urlStr;
    }

    /**
     * 课表评论
     * /post/comments?id=2&page=1&size=30&time=0
     * @param postId
     * @param pageIndex
     * @param size
     * @param time
     * @return
     */
    public static String classroomCommentsUrl(int postId, int pageIndex, int size, long time) {
        // postId is sent as id with the paging fields on "/post/comments".
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/post/comments",
                postId,
                pageIndex,
                size,
                time
        );
        return urlStr;
    }

    /**
     * 课表点赞
     * @param postId
     * @param pageIndex
     * @param size
     * @param time
     * @return
     */
    public static String classroomLikesUrl(int postId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/post/likeusers",
                postId,
                pageIndex,
                size,
                time
        );
        return urlStr;
    }

    public static String classroomCommentUrl() {
        // The post comment and like builders return bare paths on "/post/".
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/post/comment"
        );
        return urlStr;
    }

    public static String classroomLikeUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/post/like"
        );
        return urlStr;
    }

    /**
     * 创建订单
     * @return
     */
    public static String itemTradeOrderUrl() {
        // The item trade builders share "/item_trade". Only tradeOrderStatusUrl carries an id, and
        // that id is a String.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item_trade/order"
        );
        return urlStr;
    }

    /**
     * 订单状态
     * @return
     */
    public static String tradeOrderStatusUrl(String id) {
        // The id goes in unencoded on "/item_trade" with no further segment.
        String urlStr = String.format("%s%s?id=%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item_trade",
                id
        );
        return urlStr;
    }

    /**
     * 取消支付
     * @return
     */
    public static String cancelTradeUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item_trade/cancel"
        );
        return urlStr;
    }

    /**
     * 退款
     * @return
     */
    public static String refundTradeUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item_trade/refund"
        );
        return urlStr;
    }

    /**
     * 确认收货
     * @return
     */
    public static String receivedTradeUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item_trade/received"
        );
        return urlStr;
    }

    /**
     * 现金支付
     * @return
     */
    public static String tradePayCashUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item_trade/cashpay"
        );
        return urlStr;
    }

    /**
     * 游币支付
     * @return
     */
    public static String tradePayCoinUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item_trade/coinpay"
        );
        return urlStr;
    }

    public static String musicShareUrl() {
        // Is a bare path on "/music/share".
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/music/share"
        );
        return urlStr;
    }

    /**************************************** 演唱会评论 *********************************************/

    public static String concertCommentsUrl(int id, int page, int size, long time) {
        // Uses the same id/page/size/time layout as the other comment lists, on
        // "/concert/comments".
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/concert/comments",
                id,
                page,
                size,
                time
        );
        return urlStr;
    }

    public static String concertCommentUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/concert/comment"
        );
        return urlStr;
    }

    /**
     * 城市信息
     * @param bid
     * @param bvrs
     * @param os
     * @return
     */
    public static String locationCitiesUrl(String bid, String bvrs, String os) {
        // Has the same bid/bvrs/os trio as the three-argument sysConfigUrl, on "/location/cities",
        // and all three are unencoded.
        String urlStr = String.format("%s%s?bid=%s&bvrs=%s&os=%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/location/cities",
                bid,
                bvrs,
                os
        );
        return urlStr;
    }

    /**
     * 查询铃声列表
     * @return
     */
    public static String toneAllUrl() {
        // The paging values are fixed in the format string (page=0, size=50, time=0), so no
        // argument can ask for a different page or size.
        String urlStr = String.format("%s%s?page=0&size=50&time=0",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/tone/all"
        );
        return urlStr;
    }

    /**
     * 群组信息
     * @param gid
     * @return
     */
    public static String groupUrl(int gid) {
        // gid 3 gives "/group?id=3".
        String urlStr = String.format("%s%s?id=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/group",
                gid
        );
        return urlStr;
    }

    /**
     * 获取自己所在群组列表 /group/all GET
     *
     * @return
     */
    public static String groupAllUrl(int gid) {
        // The argument named gid is sent under the key userId.
        String urlStr = String.format("%s%s?userId=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/group/all",
                gid
        );
        return urlStr;
    }

    public static String groupMemberUrl(int gid) {
        // The group id is sent as id on "/group/members".
        String urlStr = String.format("%s%s?id=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/group/members",
                gid
        );
        return urlStr;
    }

    public static String groupModifyUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/group/modify"
        );
        return urlStr;
    }

    public static String groupNoticeAddUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/group/addnotice"
        );
        return urlStr;
    }

    /**
     * 约歌群检测
     * @return
     */
    public static String groupCheckUrl(String groupId){
        // Like topicDetailInfoUrl, reads the logged-in user id when the URL is built. The String
        // group id is inserted unencoded.
        String urlStr = String.format("%s%s?id=%s&userId=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/group/check",
                groupId,
                AccountInfoManager.sharedManager().loginUserId()
        );
        return urlStr;
    }

    /**
     * 邀请信息
     * @param userId
     */
    public static String inviteUrl(int userId) {
        // userId 7 gives "/invite?userId=7".
        String urlStr = String.format("%s%s?userId=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/invite",
                userId
        );
        return urlStr;
    }

    /**
     *
     * 兑换邀请码
     */
    public static String inviteRedeemUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/invite/redeem"
        );
        return urlStr;
    }


    /**
     * 学琴堂
     * @return
     */
    public static String devicePianoUrl() {
        // Uses the web base PLATFORM_MUSIC_WEB_SERVER rather than the API base.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_MUSIC_WEB_SERVER,
                "/device/piano");
        return urlStr;
    }

    public static String lxqtUrl(String os) {
        // os is inserted with %s as given on "/lxq/apps".
        String urlStr = String.format("%s%s?os=%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/lxq/apps",
                os
        );
        return urlStr;
    }

    /******************************Open Auth Url********************************************/

    public static String openAuthUrl(String param) {
        // param is appended after '?' word for word, so it must be a complete, already encoded
        // query such as "a=1&b=2". This builder is the only one that uses PLATFORM_OPEN_BASE_URL.
        String urlStr = String.format("%s%s?%s",
                AppConstants.PLATFORM_OPEN_BASE_URL,
                "/oauth",param);
        return urlStr;
    }

    public static String appVerifySignUrl(String bid,String sign) {
        // bid and sign are both inserted with %s and are not encoded.
        String urlStr = String.format("%s%s?bid=%s&sign=%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/app/signverify",
                bid,
                sign);
        return urlStr;
    }

    public static String appVerifySignUrl(String bid) {
        // This one-argument overload writes the literal text "sign" as the sign value instead of
        // taking one.
        String urlStr = String.format("%s%s?bid=%s&sign=sign",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/app/signverify",
                bid);
        return urlStr;
    }

    /******************************  忘记密码 ********************************************************/
    public static String accountForgetpwd(){
        // Points at the web base, not the account base used by login and registration.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_MUSIC_WEB_SERVER,
                "/account/forgetpwd");
        return  urlStr;
    }

    /**************************** Size 自定义类 ***************************************************/

    public static class Size{
        /**
         * Stores width in w and height in h. The image builders read them through getW and getH
         * and print the width first, so new Size(640, 480) becomes "640x480". Nothing rejects zero
         * or negative values.
         */
        public Size(int width,int height) {
            this.w = width;
            this.h = height;
        }

        public int getH() {
            return h;
        }
        public int getW() {
            return w;
        }

        /**
         * w and h have package access, so other classes in com.jalritec.api can read them directly
         * without the getters.
         */
        int w;
        int h;
    }

    /********************************************** 话题 **************************************************/

    public static String topicTalksUrl(int id, int hot, int page, int size,
                                       long time, int uid) {
        // An id of 0 hands off to the five-argument overload, which sends hot instead of id. Any
        // other id, negatives included, builds the id form and drops hot. So id 0 with hot 1 gives
        // "?hot=1&page=…", while id 4 gives "?id=4&page=…" whatever hot is.
        if (id == 0) {
            return topicTalksUrl(hot, page, size, time, uid);
        } else {
            return String.format("%s%s?id=%d&page=%d&size=%d&time=%d&visitor=%d",
                    AppConstants.PLATFORM_SERVER_BASE_URL,
                    "/topic/talks",
                    id,
                    page,
                    size,
                    time,
                    uid);
        }

    }
    public static String topicTalksUrl(int hot, int page, int size,
                                       long time, int uid) {
        // This form has no topic id. uid is sent as visitor, after the paging fields.
        String urlStr = String.format("%s%s?hot=%d&page=%d&size=%d&time=%d&visitor=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/topic/talks",
                hot,
                page,
                size,
                time,
                uid);
        return urlStr;
    }

    public static String topicCommendUrl(int page, int size, long time) {
        // Takes only the paging trio, with no visitor.
        String urlStr = String.format("%s%s?page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/topic/commend",
                page,
                size,
                time);

        return urlStr;
    }

    // /topic/talk
    public static String topicTalkUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/topic/talk");
        return  urlStr;
    }

    /******************************************* 微课 ************************************************************/


    public static String weikeRecordsUrl(int page, int size, long time, int uid) {
        // uid is sent as visitor, in the last position.
        String urlStr = String.format("%s%s?page=%d&size=%d&time=%d&visitor=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/weike/records",
                page,
                size,
                time,
                uid);
        return urlStr;
    }

    public static String exploreWeikesUrl(int pageIndex, int size,long time){
        // Returns the formatted string directly with the paging trio on "/explore/weikes".
        return String.format("%s%s?page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/explore/weikes",
                pageIndex,
                size,
                time
        );
    }

    public static String weiketUrl(int cid) {
        // cid is sent as id on "/weike".
        String urlStr = String.format("%s%s?id=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/weike",
                cid
        );
        return urlStr;
    }

    public static String weikeTradeOrderUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/weike_trade/order"
        );
        return urlStr;
    }

    /**
     * 微课现金支付
     * weike_trade/cashpay
     * @return
     */
    public static String weikeTradeCashPayUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/weike_trade/cashpay"
        );
        return urlStr;
    }

    /**
     * 请求群组人数
     * weike_trade/checkgroup
     * @return
     */
    public static String weikeTradeCheckGroupPayUrl(String groupId) {
        // groupId is a String inserted unencoded under id.
        String urlStr = String.format("%s%s?id=%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/weike_trade/checkgroup",
                groupId
        );
        return urlStr;
    }



    public static String weikeTradeUrl(int oid) {
        // oid is sent as id on "/weike_trade" with no further segment.
        String urlStr = String.format("%s%s?id=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/weike_trade",
                oid
        );
        return urlStr;
    }

    public static String weikeTrades2Url(int cid, int pageIndex, int size, long time) {
        // Despite the 2 in its name, this builds "/weike/trades".
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/weike/trades",
                cid,
                pageIndex,
                size,
                time
        );
        return urlStr;
    }

    public static String weikeCommentsUrl(int id, int page, int size, long time) {
        // Has the same id/page/size/time layout as the concert and question comment lists.
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/weike/comments",
                id,
                page,
                size,
                time
        );
        return urlStr;
    }

    public static String weikeCommentUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/weike/comment"
        );
        return urlStr;
    }

    public static String weikeSupportusersUrl(int cid, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/weike/supportusers",
                cid,
                pageIndex,
                size,
                time
        );
        return urlStr;
    }

    public static String alipayWeikeTradePayUrl() {
        // This builder and weixinPayWeikeTradeUrl below form the Alipay and WeChat Pay pair
        // "<kind>tradepay" that the music, album and question purchases also use.
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/alipay/weiketradepay");
        return urlStr;
    }

    public static String weixinPayWeikeTradeUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/wxpay/weiketradepay");
        return urlStr;
    }

    // 游币对换人民币
    public static String coinRedeerRMBUrl() {
        // Is a bare path on "/coin/redeemrmb".
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/coin/redeemrmb");
        return urlStr;
    }

    /****************************************** 问答 ***************************************************************/
    public static String questionHotUrl(int pageIndex, int size,long time) {
        // Page, size and time go through %s here. For int and long values, %s prints the same
        // decimal digits as %d, e.g. 2 becomes "2". styles from SectionBean comes last.
        String urlStr = String.format("%s%s?page=%s&size=%s&time=%s&styles=%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/question/hot",
                pageIndex,
                size,
                time,
                SectionBean.getSupportedStyle());
        return urlStr;
    }

    public static String questionConfUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/question/conf");
        return urlStr;
    }

    public static String questionSearchUrl(int pageIndex,String keyword, int size, long time) {
        // Unlike exploreUsersUrl, the emptiness test here runs before encoding, so a null keyword
        // is accepted. TextUtils.isEmpty treats null as empty, and the branch without a keyword
        // below fills the URL.
        String urlStr = null;
        if (!TextUtils.isEmpty(keyword)) {
            try {
                urlStr = String.format("%s%s?keyword=%s&page=%d&size=%d&time=%d",
                        AppConstants.PLATFORM_SERVER_BASE_URL,
                        "/question/search",
                        URLEncoder.encode(keyword,"UTF-8"),
                        pageIndex,
                        size,
                        time
                );
            } catch (Exception e) {
                // Catches any Exception, not only UnsupportedEncodingException. On failure urlStr
                // stays null, because the second branch runs only for an empty keyword.
                e.printStackTrace();
            }
        }

        // For an empty or null keyword, builds the query with only the paging fields, e.g.
        // "?page=1&size=20&time=0".
        if (TextUtils.isEmpty(keyword)) {
            urlStr = String.format("%s%s?page=%d&size=%d&time=%d",
                    AppConstants.PLATFORM_SERVER_BASE_URL,
                    "/question/search",
                    pageIndex,
                    size,
                    time
            );
        }

        return urlStr;
    }

    public static String questionPublishUrl() {
        String url = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/question/publish");
        return url;
    }

    /**
     * The question purchase builders follow the same family of paths as album, weike and music: an
     * order and a cashpay path under "<kind>_trade", plus "<kind>tradepay" under "/alipay/" and
     * "/wxpay/".
     */
    public static String questionOrderUrl() {
        String url = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/question_trade/order"
        );
        return url;
    }
    public static String questionPayUrl() {
        String url = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/question_trade/cashpay"
        );
        return url;
    }

    public static String questionWXPayUrl() {
        String url = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/wxpay/questiontradepay"
        );

        return url;
    }

    public static String questionAlipayPayUrl() {
        String url = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/alipay/questiontradepay"
        );
        return url;
    }

    /**
     * 问答信息
     * @param questionId
     * @param visitor
     * @return
     */
    public static String questionUrl(int questionId, int visitor) {
        // %s prints the int ids the same way %d would, and the styles list comes last. Question 10
        // for visitor 3 gives "?id=10&visitor=3&styles=…".
        String urlStr = String.format("%s%s?id=%s&visitor=%s&styles=%s"
                , AppConstants.PLATFORM_SERVER_BASE_URL
                , "/question"
                , questionId
                , visitor,
                SectionBean.getSupportedStyle());
        return urlStr;
    }

    /**
     * 老师回答
     * @return
     */
    public static String questionAnswerUrl() {
        // The answer, reject and comment builders return bare paths on "/question/".
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/question/answer"
        );
        return urlStr;
    }

    /**
     * 老师拒绝
     * @return
     */
    public static String questionRejectUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/question/reject"
        );
        return urlStr;
    }

    /**
     * 问答评论
     * @return
     */
    public static String questionCommentUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/question/comment"
        );
        return urlStr;
    }


    public static String questionCommentsUrl(int questionId, int pageIndex, int size, long time) {
        // questionId is sent as id with the usual paging fields.
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/question/comments",
                questionId,
                pageIndex,
                size,
                time);
        return urlStr;
    }


    /*********************************** 微课堂 ************************************************************/

    /**
     * 请求推荐课表
     * @param pageIndex
     * @param size
     * @param time
     * @return
     */
    public static String albumCommendUrl(int pageIndex, int size, long time) {
        // Paging goes through %s as in questionHotUrl, with styles appended last.
        String urlStr = String.format("%s%s?page=%s&size=%s&time=%s&styles=%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/album/commend",
                pageIndex,
                size,
                time,
                SectionBean.getSupportedStyle());
        return urlStr;
    }

    public static String albumCommendUrl(int pageIndex, int size, long time,int id) {
        // The extra int is sent as tagId, placed just before styles, e.g. id 4 gives
        // "…&time=0&tagId=4&styles=…".
        String urlStr = String.format("%s%s?page=%s&size=%s&time=%s&tagId=%s&styles=%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/album/commend",
                pageIndex,
                size,
                time,
                id,
                SectionBean.getSupportedStyle());
        return urlStr;
    }

    public static String albumUrl(int id){
        // id 6 gives "/album?id=6".
        String urlStr = String.format("%s%s?id=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/album",
                id);
        return urlStr;
    }

    public static String albumOrderUrl() {
        // The album order and cashpay paths sit under "/album_trade". The Alipay and WeChat Pay
        // builders below use "albumtradepay".
        String url = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/album_trade/order");

        return url;
    }

    public static String albumPayUrl() {
        String url = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/album_trade/cashpay");

        return url;
    }

    public static String albumPayAlipayUrl() {
        String url = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/alipay/albumtradepay"
        );

        return url;
    }

    public static String albumPayWechatUrl() {
        String url = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/wxpay/albumtradepay"
        );

        return url;
    }

    /**
     * Is a bare path on "/album/progress".
     */
    public static String albumProgressUrl() {
        String url = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/album/progress");

        return url;
    }

    public static String albumTagsUrl() {
        String url = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/album/tags"
        );

        return url;
    }

    /**
     * 获取活动列表
     * @param page
     * @param size
     * @param time
     * @return
     */
    public static String exploreActivitiesUrl(int page, int size, long time) {
        // Uses the paging trio on "/explore/activities" with no visitor.
        String url = String.format("%s%s?page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/explore/activities",
                page,
                size,
                time
        );

        return url;
    }

    /**
     * 支付宝支付
     * @return
     */
    public static String musicAlipayUrl() {
        // Together with musicWechatUrl and musicCashPayUrl, makes up the payment trio for music
        // orders created through musicTradeUrl's "/music_trade/order".
        String url = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/alipay/musictradepay"
        );
        return url;
    }

    /**
     * 微信支付
     * @return
     */
    public static String musicWechatUrl() {
        String url = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/wxpay/musictradepay"
        );
        return url;
    }


    /**
     * 音乐现金支付
     * @return
     */
    public static String musicCashPayUrl() {
        String url = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/music_trade/cashpay"
        );
        return url;
    }

    /**
     * 创建音乐订单
     * @return
     */
    public static String musicTradeUrl() {
        String url = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/music_trade/order"
        );
        return url;
    }

    /**
     * /album/editmusics?page=1&size=10&time=0&albumId=6
     * @param page
     * @param size
     * @param time
     * @param albumId
     * @return
     */
    public static String albumEditMusicsUrl(int page, int size, long time, int albumId) {
        // Starts without an album filter, so the paging query alone is a complete URL.
        String url = String.format("%s%s?page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/album/editmusics",
                page,
                size,
                time
        );

        // albumId is appended only when it is positive. 6 gives "…&time=0&albumId=6", while 0 or a
        // negative value leaves the album out.
        if (albumId > 0) {
            url = String.format("%s&albumId=%d", url, albumId);
        }
        return url;
    }

    /**
     * 专辑配置信息
     * /album/conf GET
     * @return
     */
    public static String albumConfigUrl() {
        // The album config, publish and modify builders return bare paths on "/album/".
        String url = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/album/conf"
        );
        return url;
    }


    /**
     * 发布专辑
     * /album/publish POST
     * @return
     */
    public static String albumPublishUrl() {
        String url = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/album/publish"
        );
        return url;
    }

    /**
     * 更新专辑信息
     * /album/modify POST
     * @return
     */
    public static String albumModifyUrl() {
        String url = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/album/modify"
        );
        return url;
    }

    public static String personalAlbumListUrl(int userId, int visitorId, int pageIndex, int size, long time) {
            // Has the same id/visitor/page/size/time layout as personalMusicListUrl, but without
            // the fixed video=1.
            String urlStr = String.format("%s%s?id=%d&visitor=%d&page=%d&size=%d&time=%d",
                    AppConstants.PLATFORM_SERVER_BASE_URL,
                    "/personal/albums",
                    userId,
                    visitorId,
                    pageIndex,
                    size,
                    time
            );
            return urlStr;
    }

    public static String personalVIPUrl(String uid) {
        // uid is a String inserted unencoded under id.
        return String.format("%s%s?id=%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/personal/vip",
                uid
        );
    }

    public static String topicHotUrl(int pageIndex, int size, long time, int topicId) {
        // Is built without topicId first, so this form stands whenever the test below fails.
        String urlStr = String.format("%s%s?page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/topic/hot",
                pageIndex,
                size,
                time
        );

        // The test is >= 0, so a topicId of 0 is still sent. Only a negative value, e.g. -1,
        // leaves topicId out.
        if (topicId >= 0) {
            urlStr = String.format("%s%s?page=%d&size=%d&time=%d&topicId=%d",
                    AppConstants.PLATFORM_SERVER_BASE_URL,
                    "/topic/hot",
                    pageIndex,
                    size,
                    time,
                    topicId
            );
        }

        return urlStr;
    }

    public static String topicNewestUrl(int pageIndex, int size, long time, int topicId) {
        // Follows the same two-step build as topicHotUrl, on "/topic/newest".
        String urlStr = String.format("%s%s?page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/topic/newest",
                pageIndex,
                size,
                time
        );

        // As in topicHotUrl, 0 counts as a real topic id, and only negatives drop the field.
        if (topicId >= 0) {
            urlStr = String.format("%s%s?page=%d&size=%d&time=%d&topicId=%d",
                    AppConstants.PLATFORM_SERVER_BASE_URL,
                    "/topic/newest",
                    pageIndex,
                    size,
                    time,
                    topicId
            );
        }

        return urlStr;
    }


    public static String topicFollowedUrl(int pageIndex, int size, long time){
        // Takes only the paging trio. The user whose followed topics are listed is not in the URL.
        String urlStr = String.format("%s%s?page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/topic/followed",
                pageIndex,
                size,
                time);

        return urlStr;
    }

    public static String musicAnalysisUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/analysis/music");
        return urlStr;
    }

    public static String traceForegroundUrl() {
        // Is a bare path on "/trace/foreground".
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/trace/foreground");
        return urlStr;
    }

    public static String personalTopicUrl(int userId,int pageIndex,int size,long time) {
        // "/personal/topic" is singular here, a different endpoint from the "/personal/topics"
        // used by personalTopicListUrl.
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/personal/topic",
                userId,
                pageIndex,
                size,
                time);
        return urlStr;
    }

    /**
     * 获取各模块未读Badge数
     * /badge/unread GET
     * @return
     */
    public static String badgeUnreadUrl() {
        // The badge unread and read builders are bare paths on "/badge/".
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/badge/unread");

        return urlStr;
    }

    /**
     * 上传标识为已读
     * POST
     * @return
     */
    public static String badgeReadUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/badge/read");

        return urlStr;
    }

    /**
     * Top Topic 置顶
     * /topic/top GET
     * @param id
     * @return
     */
    public static String topTopicUrl(String id) {
        // The String id is inserted unencoded. unTopTopicUrl below has the same shape on
        // "/topic/untop".
        String urlStr = String.format("%s%s?id=%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/topic/top",
                id);

        return urlStr;
    }

    /**
     * /topic/untop GET
     * cancel top topic
     * @param id
     * @return
     */
    public static String unTopTopicUrl(String id) {
        String urlStr = String.format("%s%s?id=%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/topic/untop",
                id);

        return urlStr;
    }

    /**
     * 话题查询 /topic/select GET
     * @param keyword
     * @param lon
     * @param lat
     * @return
     */
    public static String topicSelectUrl(String keyword, String lon, String lat) {
        // keyword, lon and lat are all Strings inserted with %s and none is encoded, unlike the
        // other search builders. The keyword key here is kw.
        String urlStr = String.format("%s%s?kw=%s&lon=%s&lat=%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/topic/select",
                keyword,
                lon,
                lat);

        return urlStr;
    }

    /**
     * 演唱简单信息
     * @param cid
     * @return
     */
    public static String concertSimpleUrl(int cid) {
        // cid is sent as id on "/concert/simple".
        String urlStr = String.format("%s%s?id=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/concert/simple",
                cid
        );

        return urlStr;
    }

}
