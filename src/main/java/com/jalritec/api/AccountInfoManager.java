/*
 * Stores the logged-in user's account, wallet, teacher and location data, plus app flags and
 * upload settings, as key/value preferences through PrefsUtils, using the key constants declared
 * below. Login and profile JSON goes through saveAccountInfoWithLogin or
 * saveAccountInfoWithLoadedUserInfo into per-field savers. Most of those savers skip empty, zero
 * or negative values, so a partial response keeps earlier data. The reload methods start GET
 * requests with this object as the callback. onRequestSuccess routes each response by its request
 * tag and then broadcasts NOTIFICATION_PROPERTY_SUC. Registered listeners receive "userId" and
 * "NOTIFICATION_USER_LOG_OUT" events.
 */
package com.jalritec.api;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.jalritec.common.PFPage;
import com.jalritec.common.PFSystemTime;
import com.jalritec.config.AppConstants;
import com.jalritec.model.QiniuConf;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.activity2.PFCityActivity;

import fyc.framework.util.PrefsUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every instance reads and writes the same preference keys through the application context, so
 * callers normally share the one instance from sharedManager(). The callbacks below also route
 * their writes through sharedManager().
 */
public class AccountInfoManager implements RoboSpiceInterface	{
	final public static String TAG = "AccountInfoManager";
	/**
	 * These private keys hold app-level flags rather than per-user data, so
	 * clearAccountInfoWithLogout leaves them in place.
	 */
	private static final String STANDARD_APP_IS_REVIEW_KEY = "STANDARD_APP_IS_REVIEW_KEY";
	private static final String STANDARD_IS_PHONE_REGIST_KEY = "STANDARD_IS_PHONE_REGIST_KEY";

	private static final String STANDARD_IAP_PAY_MODE_KEY  = "STANDARD_IAP_PAY_MODE_KEY";
	private static final String STANDARD_IAP_UPDATE_BVRS_KEY = "STANDARD_IAP_UPDATE_BVRS_KEY";
	private static final String STANDARD_IAP_ADS_POP_BVRS_KEY = "STANDARD_IAP_ADS_POP_BVRS_KEY";
	/**
	 * The force-tips and ads-read keys are prefixes: each caller's tag is appended, so every tag
	 * gets its own boolean.
	 */
	private static final String STANDARD_IS_FORCE_TIPS_KEY = "STANDARD_IS_FORCE_TIPS_KEY"; //强制用户同意活动规则
	private static final String STANDARD_IS_ADS_READ_KEY = "STANDARD_IS_ADS_READ_KEY";     //用户是否已阅读活动规则
	
	/**
	 * The open-province and open-city keys hold comma-joined lists built by the
	 * saveOpenLocationWith methods. The device keys hold the province and city strings after the
	 * trailing suffix has been stripped.
	 */
	static String standardLocationOpenProvinceKey = "locationOpenProvinceKey";
	static String standardLocationOpenCityKey = "locationOpenCityKey";
	static String standardLocationDeviceProvinceKey = "locationDeviceProvinceKey";
	static String standardLocationDeviceCityKey = "locationDeviceCityKey";
	static String userSelectedCityKey = "userSelectedCityKey";
	static String userSelectedCityLatitudeKey = "userSelectedCityLatitudeKey";
	static String userSelectedCityLongitudeKey = "userSelectedCityLongitudeKey";
	static String userSelectedCityCodeKey = "userSelectedCityCodeKey";
	static String userSelectedCityVarCodeKey = "userSelectedCityVarCodeKey";
	
	/**
	 * Holds the comma-joined price list that onRequestSuccess copies from a teacher summary
	 * response.
	 */
	static String userPublishMusicPricesKey = "userPublishMusicPricesKey";
    
    /**
     * The user-detail keys from here down to the property keys are the ones
     * clearAccountInfoWithLogout removes. The coin-to-RMB and login-status keys are not in that
     * list and survive logout.
     */
    static String standardUserIdKey = "userIdKey";
    static String standardUserPhoneNumKey = "userPhoneKey";
    static String standardUserNicknameKey = "userNickKey";
    static String standardUserGenderKey = "userGenderKey";
    static String standardUserPortraitKey = "userPortraitKey";
    static String standardUserDescAudioKey = "userDescAudioKey";
    static String standardUserBirthKey = "userBirthKey";
    static String standardUserAlbumKey = "userAlbumKey";
    static String standardUserDescriptionKey = "userDescriptionKey";
    static String standardUserTagKey = "userTagKey";
    static String standardUserWxId = "userWxId";
    
    static String standardTeacherKey = "standardTeacherKey";   //是否为老师
    static String standardTeacherAlbumEnable = "standardTeacherAlbumEnable";   //个人相册是否启用
    
    static String standardRonglianSidKey = "ronglianSidKey";
    static String standardRonglianPwdKey = "ronglianPwdKey";
    static String standardRonglianTokenKey = "ronglianTokenKey";
    static String standardRonglianVoipKey = "ronglianVoipKey";
    
    static String standardPropertyPointKey = "propertyPointKey";
    static String standardPropertyCoinKey = "propertyCoinKey";
    static String standardPropertyCoin2RMBKey = "propertyCoin2RMBKey";
    static String standardPropertySuperVipKey = "propertySuperVipKey";
    static String standardPropertyVipExpireKey = "propertyVipExpireKey";
    static String standardPropertyCallPriceKey = "propertyCallPriceKey";
    
    static String standardPropertyLoginStatusKey = "propertyLoginStatusKey";
    
    static String standardPropertyRMBKey = "standardPropertyRMBKey";
    
    static String standardLocationDidUpdateKey = "locationDidUpdateKey";
    static String standardLocationLongitudeKey = "locationLongitudeKey";
    static String standardLocationLatitudeKey = "locationLatitudeKey";
    static String standardLocationCityKey = "locationCityKey";
    
    /**
     * This is an in-memory static, not a preference. saveLocationCity replaces it for the life of
     * the process, and the literal comes back after a restart.
     */
    static String standardLocationCity = "成都";
    
    /**
     * Keys for the upload settings. The saveQiniu setters write them, and the getQiniu getters
     * read them with their own fallbacks.
     */
    static String Bucket = "Bucket";
    static String CallbackUrl = "CallbackUrl";
    static String CallbackBodyType = "CallbackBodyType";
    static String CallbackBody = "CallbackBody";
    static String CallbackBody_Img = "CallbackBody_Img";
    static String CallbackBody_Audio = "CallbackBody_Audio";
    static String CallbackBody_Video = "CallbackBody_Video";
    static String PersistentNotifyUrl = "PersistentNotifyUrl";
    static String PersistentOps_Audio = "PersistentOps_Audio";
    static String PersistentOps_Video = "PersistentOps_Video";
    static String PersistentPipeline = "PersistentPipeline";
    
    
    static String identifierUserProperty = "loadUserProperty";

	/**
	 * Delivers the "userId" and "NOTIFICATION_USER_LOG_OUT" events to the listeners registered
	 * below.
	 */
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	/**
	 * Created lazily on the first sharedManager() call, then returned unchanged by every later
	 * call.
	 */
	static AccountInfoManager _sharedManager = null;
	/**
	 * Taken from MusicApplication.shareInstance() at construction, then used for every preference
	 * access and broadcast in this class.
	 */
	private Context mContext;
	public AccountInfoManager() {
		mContext = MusicApplication.shareInstance();
	}
	public static AccountInfoManager sharedManager() {
		if (_sharedManager == null) {
			_sharedManager = new AccountInfoManager();
		}
		return _sharedManager;
	}
	public void addPropertyChangeListener(final PropertyChangeListener listener) {	
		// The listener array is checked first, so registering the same listener twice leaves a
		// single registration and one event per change.
		final List<PropertyChangeListener> listeners = Arrays.asList(changeSupport.getPropertyChangeListeners());
		if (!listeners.contains(listener)) {
			changeSupport.addPropertyChangeListener(listener);
		}
		String msg = String.format("addPropertyChangeListener(%s); number of listeners is  %d", listener, changeSupport.getPropertyChangeListeners().length);
		Log.i(TAG, msg);
	}	
	public void removePropertyChangeListener(final PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
		String msg = String.format("removePropertyChangeListener(%s); number of listeners is %d", listener, changeSupport.getPropertyChangeListeners().length);
		Log.i(TAG, msg);
	}	
	
    /**
     * Handles the login response. The token goes under the literal "X-MEET-USER-TOKEN" key, the
     * same key loginUserToken and clearAccountInfoWithLogout use. The "user" and "userRonglian"
     * objects may be missing, because both savers return at once on null.
     */
    public void saveAccountInfoWithLogin(JSONObject loginInfo) {
        String userToken = loginInfo.optString("X-MEET-USER-TOKEN");
        if (userToken != null) {
        	PrefsUtils.putValue(mContext, "X-MEET-USER-TOKEN", userToken);
        }
        JSONObject userInfo = loginInfo.optJSONObject("user");
        saveDicyWithUserInfo(userInfo);
        
        JSONObject rong = loginInfo.optJSONObject("userRonglian");
        saveDicyWithUserRonglian(rong);
    }

    /**
     * Each section of a profile response is optional and is saved only when present. optInt gives
     * 0 for a missing "coin2RMB", and 0 is skipped here, so an absent rate keeps the stored one.
     */
    public void saveAccountInfoWithLoadedUserInfo(JSONObject userInfo) {
        JSONObject user = userInfo.optJSONObject("user");
        if (user != null) {
            saveDicyWithUserInfo(user);
        }
        
        JSONObject userRong = userInfo.optJSONObject("userRonglian");
        if (userRong != null) {
            saveDicyWithUserRonglian(userRong);
        }
       
        JSONObject userProperty = userInfo.optJSONObject("userProperty");
        if (userProperty != null) {
            saveDicyWithUserProperty(userProperty);
        }
        
        int userCoin2RMB = userInfo.optInt("coin2RMB");
        if (userCoin2RMB > 0) {
        	saveUserPropertyCoin2RMB(userCoin2RMB);
        }
    }

    /**
     * Removing the id and then writing 0 leaves loginUserId() at 0, so isUserLogined() turns
     * false. The teacher flags are likewise forced to false rather than just deleted.
     */
    public void clearAccountInfoWithLogout() {
    	PrefsUtils.removeKey(mContext, "X-MEET-USER-TOKEN");
    	PrefsUtils.removeKey(mContext, standardUserIdKey);
        PrefsUtils.removeKey(mContext, standardUserPhoneNumKey);
        PrefsUtils.removeKey(mContext, standardUserNicknameKey);
        PrefsUtils.removeKey(mContext, standardUserGenderKey);
        PrefsUtils.removeKey(mContext, standardUserPortraitKey);
        PrefsUtils.removeKey(mContext, standardUserDescAudioKey);
        PrefsUtils.removeKey(mContext, standardUserBirthKey);
        PrefsUtils.removeKey(mContext, standardUserAlbumKey);
        PrefsUtils.removeKey(mContext, standardUserDescriptionKey);
        PrefsUtils.removeKey(mContext, standardUserTagKey);
        PrefsUtils.removeKey(mContext, standardUserWxId);
        
        PrefsUtils.removeKey(mContext, standardRonglianSidKey);
        PrefsUtils.removeKey(mContext, standardRonglianPwdKey);
        PrefsUtils.removeKey(mContext, standardRonglianTokenKey);
        PrefsUtils.removeKey(mContext, standardRonglianVoipKey);
        
        PrefsUtils.removeKey(mContext, standardPropertyPointKey);
        PrefsUtils.removeKey(mContext, standardPropertyCoinKey);
        PrefsUtils.removeKey(mContext, standardPropertySuperVipKey);
        PrefsUtils.removeKey(mContext, standardPropertyVipExpireKey);
        PrefsUtils.removeKey(mContext, standardPropertyCallPriceKey);

        PrefsUtils.removeKey(mContext, standardPropertyRMBKey);
        PrefsUtils.putValue(mContext, standardUserIdKey, 0);
        
        PrefsUtils.removeKey(mContext, standardTeacherKey);
        PrefsUtils.putValue(mContext, standardTeacherKey,  false);
        
        PrefsUtils.removeKey(mContext, standardTeacherAlbumEnable);
        PrefsUtils.putValue(mContext, standardTeacherAlbumEnable, false);

        // Old and new values differ, so PropertyChangeSupport always delivers this event. It fires
        // only after all keys are cleared, so listeners that read the account see the logged-out
        // state.
        changeSupport.firePropertyChange("NOTIFICATION_USER_LOG_OUT", false, true);
        PFPage.empty();
    }


    /**
     * Missing JSON fields become 0 or "" through optInt and optString. The id, portrait, audio,
     * nickname, birth and album savers ignore those and keep the old values. Description and tags
     * are written as given, so a missing field clears them to "". Gender accepts 0, so a missing
     * gender stores 0.
     */
    public void saveDicyWithUserInfo(JSONObject userInfo) {
        if (userInfo != null) {
        	int userId = userInfo.optInt("id");
            saveLoginUserId(userId);
        	String nickname = userInfo.optString("nickname");
            saveLoginUserNickname(nickname);
            int portraitId = userInfo.optInt("portrait");
            saveLoginUserPortrait(portraitId);
            String birth = userInfo.optString("birthday");
            saveLoginUserBirth(birth);
            int gender = userInfo.optInt("gender");
            saveLoginUserGender(gender);
            int descriptionAudio = userInfo.optInt("description_audio");
            saveLoginUserDescAudio(descriptionAudio);
            String album = userInfo.optString("album"); 
            saveLoginUserAlbum(album);
            String description = userInfo.optString("description");
            saveLoginUserDescription(description);
            String tags = userInfo.optString("tags");
            saveLoginUserTag(tags);
            String wxid = userInfo.optString("wx_unionid");
            saveUserWxId(wxid);
        }
    }

    /**
     * Field names map onto keys as follows: sub_token goes to the token key and voip_account to
     * the voip key. Each saver skips an empty string, so missing fields keep their old values.
     */
    public void saveDicyWithUserRonglian(JSONObject userRonglian) {
        if (userRonglian != null) {
        	String sub_account_sid = userRonglian.optString("sub_account_sid");
        	saveUserRonglianSid(sub_account_sid);
        	String sub_token = userRonglian.optString("sub_token");
        	saveUserRonglianVoipToken(sub_token);
        	String voip_account = userRonglian.optString("voip_account");
            saveUserRonglianVoipAccount(voip_account);
            String voip_pwd = userRonglian.optString("voip_pwd");
            saveUserRonglianPwd(voip_pwd);
        }
    }

    /**
     * optDouble returns NaN for a missing field. NaN >= 0 is false, so the float savers skip it
     * and keep the stored value. For example, a response without "rmb" leaves userPropertyRMB()
     * unchanged.
     */
    public void saveDicyWithUserProperty(JSONObject userProperty) {
        if (userProperty != null) {
        	String userPhoneNum = userProperty.optString("phone");
            saveLoginUserPhoneNum(userPhoneNum);
            int userPoint = userProperty.optInt("point");
            saveUserPropertyPoint(userPoint);
            int userCoin = userProperty.optInt("coin");
            saveUserPropertyCoin(userCoin);
            int superVipId = userProperty.optInt("super_vip");
            saveUserPropertySuperVip(superVipId);
            float vipExpire = (float)userProperty.optDouble("vip_expire");
            saveUserPropertyVipExpire(vipExpire);
            float callPrice = (float)userProperty.optDouble("call_price");
            saveUserPropertyCallPrice(callPrice);
            
            float rmb = (float)userProperty.optDouble("rmb");
            saveUserPropertyRMB(rmb);
        }
    }


    /**
     * Returns "" when no token has been stored or after logout.
     */
    public String loginUserToken() {
        return PrefsUtils.getString(mContext, "X-MEET-USER-TOKEN", "");
    }

    /**
     * value must be non-null. An empty string leaves the stored token unchanged.
     */
    public void saveLoginUserToken(String value) {
        if (value.length() > 0) {
        	PrefsUtils.putValue(mContext, "X-MEET-USER-TOKEN", value);
        }
    }


    public boolean isTeacher() {
        return PrefsUtils.getBoolean(mContext, standardTeacherKey, false);
    }

    public void saveTeacher(boolean value) {
    	PrefsUtils.putValue(mContext, standardTeacherKey, value);
    }
    
    
    public boolean albumEnable() {
        return PrefsUtils.getBoolean(mContext, standardTeacherAlbumEnable, false);
    }

    public void saveAlbumEnable(boolean value) {
    	PrefsUtils.putValue(mContext, standardTeacherAlbumEnable, value);
    }
    
    /**
     * A user counts as logged in only while the stored id is positive. The id defaults to 0 and is
     * reset to 0 at logout.
     */
    public boolean isUserLogined() {
    	return (loginUserId() > 0);
    }
    public int loginUserId() {
    	return PrefsUtils.getInt(mContext, standardUserIdKey, 0);
    }
    /**
     * Ids of zero or below are ignored, so the id can be cleared only through
     * clearAccountInfoWithLogout. old is read before the write so the event carries the previous
     * id.
     */
    public void saveLoginUserId(int value) {
    	int old = loginUserId();
        if (value > 0) {
        	PrefsUtils.putValue(mContext, standardUserIdKey, value);
        	// This fires only when the value was stored. PropertyChangeSupport skips the
        	// event when old and new are equal.
        	changeSupport.firePropertyChange("userId", old, value);
        }
    	
    }

    public String loginUserNickname() {
        return PrefsUtils.getString(mContext, standardUserNicknameKey, "");
    }
    public void saveLoginUserNickname(String value) {
        if (value.length() > 0) {
        	PrefsUtils.putValue(mContext, standardUserNicknameKey, value);
        }
    }
    
    public int loginUserGender() {
    	return PrefsUtils.getInt(mContext, standardUserGenderKey, 0);
    }
    /**
     * Unlike most savers, 0 is accepted here, so a missing gender from optInt overwrites the
     * stored one with 0.
     */
    public void saveLoginUserGender(int value) {
        if (value >= 0) {
        	PrefsUtils.putValue(mContext, standardUserGenderKey, value);
        }
    }
    
    public int loginUserPortrait() {
    	return PrefsUtils.getInt(mContext, standardUserPortraitKey, 0);
    }
    public void saveLoginUserPortrait(int value) {
        if (value > 0) {
        	PrefsUtils.putValue(mContext, standardUserPortraitKey, value);
        }
    }
    
    /**
     * The audio id is stored as a decimal string and parsed back. Before any save the default "0"
     * parses to 0.
     */
    public int loginUserDescAudio() {
    	return Integer.parseInt(PrefsUtils.getString(mContext, standardUserDescAudioKey, "0"));
    }
    /**
     * Positive ids only. For example, 42 is stored as "42"; 0 and negatives keep the previous
     * value.
     */
    public void saveLoginUserDescAudio(int value) {
        if (value > 0) {
        	PrefsUtils.putValue(mContext, standardUserDescAudioKey, value+"");
        }
    }
    
    public String loginUserBirth() {
    	return PrefsUtils.getString(mContext, standardUserBirthKey, "");
    }
    public void saveLoginUserBirth(String value) {
        if (value.length() > 0) {
        	PrefsUtils.putValue(mContext, standardUserBirthKey, value);
        }
    }
    
    public String loginUserAlbum() {
        return PrefsUtils.getString(mContext, standardUserAlbumKey, "");
    }

    public void saveLoginUserAlbum(String value) {
        if (value.length() > 0) {
        	PrefsUtils.putValue(mContext, standardUserAlbumKey, value);
        }
    }

    public String loginUserDescription() {
    	return PrefsUtils.getString(mContext, standardUserDescriptionKey, "");
    }
    /**
     * No empty check, so saving "" clears the stored description.
     */
    public void saveLoginUserDescription(String value) {
    	PrefsUtils.putValue(mContext, standardUserDescriptionKey, value);
    }
    
    public String loginUserTag() {
    	return PrefsUtils.getString(mContext, standardUserTagKey, "");
    }
    public void saveLoginUserTag(String value) {
    	PrefsUtils.putValue(mContext, standardUserTagKey, value);
    }
    
    /**
     * Unlike the other string savers, this one also accepts null and treats it like an empty
     * string, which it skips.
     */
    public void saveUserWxId(String value) {
        if (value != null && value.length() > 0) {
        	PrefsUtils.putValue(mContext, standardUserWxId, value);
        }      
    }

    public  String getUserWxId() {
        return PrefsUtils.getString(mContext, standardUserWxId, "");
    }
    
    /**
     * Returns true only when at least one open list is configured, the device has a province or a
     * city, and one of them matches. For example, provinces "A,B" with device province "B" gives
     * true. With no configured lists the result is false, whatever the device location.
     */
    public boolean userLocationIsOpen() {
        boolean result = false;
        String provinces = getOpenLocationWithProvinces();
        String cities = getOpenLocationWithCities();
        String userProvince = getDeviceProvince();
        String userCity = getDeviceCity();
        boolean configed = !(TextUtils.isEmpty(provinces) && TextUtils.isEmpty(cities));
        boolean locatied = !(TextUtils.isEmpty(userProvince) && TextUtils.isEmpty(userCity));
        if (configed && locatied) {
            boolean open = false;
            if (provinces != null && !TextUtils.isEmpty(userProvince)) {
                // contains is a substring test on the comma-joined list, not a per-entry match. An
                // empty device province is skipped, as it would be contained in any list.
                open = provinces.contains(userProvince);
            }
            if (cities != null) {
                // The |= keeps a province match even when the city does not match, so either match
                // is enough.
                open |= cities.contains(userCity);
            }
            result = open;
        }
        return result;
    }

    /**
     * Defaults to true, so the app reports review status until saveAppInReviewStatus stores false.
     */
    public boolean isAppInReviewStatus() {
    	boolean value = PrefsUtils.getBoolean(mContext, STANDARD_APP_IS_REVIEW_KEY, true);
    	return value;
    }
    public void saveAppInReviewStatus(boolean inReview) {
    	PrefsUtils.putValue(mContext, STANDARD_APP_IS_REVIEW_KEY, inReview);
    }
    
    /**
     * Defaults to true until savePhoneRegister stores a value.
     */
    public boolean isPhoneRegister() {
    	boolean value = PrefsUtils.getBoolean(mContext, STANDARD_IS_PHONE_REGIST_KEY, true);
    	return value;
    }
    public void savePhoneRegister(boolean phoneRegister) {
    	PrefsUtils.putValue(mContext, STANDARD_IS_PHONE_REGIST_KEY, phoneRegister);
    }
    
    /**
     * Returns 10 until savePayMode stores a value.
     */
    public int getPayMode() {
    	return PrefsUtils.getInt(mContext, STANDARD_IAP_PAY_MODE_KEY, 10);
    }
    public void savePayMode(int payMode) {
    	PrefsUtils.putValue(mContext, STANDARD_IAP_PAY_MODE_KEY, payMode);
    }
    public String getUpdateBvrs() {
        return PrefsUtils.getString(mContext, STANDARD_IAP_UPDATE_BVRS_KEY, "");
    }
    /**
     * Writes the same key that getUpdateBvrs reads.
     */
    public void saveUpdateBrs(String value) {
        PrefsUtils.putValue(mContext, STANDARD_IAP_UPDATE_BVRS_KEY, value);
    }
    public String getAdsPopBvrs() {
        return PrefsUtils.getString(mContext, STANDARD_IAP_ADS_POP_BVRS_KEY, "");
    }
    /**
     * Writes the same key that getAdsPopBvrs reads.
     */
    public void saveAdsPopBrs(String value) {
        PrefsUtils.putValue(mContext, STANDARD_IAP_ADS_POP_BVRS_KEY, value);
    }

    	
    /**
     * Joins with commas and no trailing separator. For example, {"a","b"} becomes "a,b" and an
     * empty array becomes "". values must be non-null.
     */
    public void saveOpenLocationWithCities(String[] values) {
        StringBuilder build = new StringBuilder("");
        for (int i = 0; i < values.length; i++) {
        	build.append(values[i]);
        	if (i != values.length-1) {
        		build.append(",");
        	}
        }
        PrefsUtils.putValue(mContext, standardLocationOpenCityKey, build.toString());
    }
  
	/**
	 * Uses the same joining as the location lists, and onRequestSuccess calls it with the
	 * teacher's price strings.
	 */
	public void saveMusicPublishPrices(String[] values) {
		StringBuilder build = new StringBuilder("");
		for (int i = 0; i < values.length; i++) {
			build.append(values[i]);
			if (i != values.length - 1) {
				build.append(",");
			}
		}
		PrefsUtils.putValue(mContext, userPublishMusicPricesKey, build.toString());

	}

	/**
	 * An empty value, or the text "null" in any letter case, is returned as null. Callers must
	 * handle null rather than "".
	 */
	public String getMusicPublishPrices() {
		String value = PrefsUtils.getString(mContext, userPublishMusicPricesKey,
				"");
		if (TextUtils.isEmpty(value) || "null".equalsIgnoreCase(value)) {
			value = null;
		}
		return value;
	}
	
	/**
	 * Defaults to true per tag, so a tag never saved counts as needing the forced tips. A null tag
	 * is appended as the text "null".
	 */
	public boolean isActivityTips(String tag){
		boolean value = PrefsUtils.getBoolean(mContext, (STANDARD_IS_FORCE_TIPS_KEY + tag),
				true);
		return value;
	}
	public void saveActivityTips(boolean forceTips,String tag){
		PrefsUtils.putValue(mContext, (STANDARD_IS_FORCE_TIPS_KEY + tag), forceTips);
	}
	
	/**
	 * Defaults to false, so an unseen tag counts as unread.
	 */
	public boolean isAdsRead(String tag){
		boolean value = PrefsUtils.getBoolean(mContext, (STANDARD_IS_ADS_READ_KEY + tag), false);
		return value;
	}
	public void saveAdsRead(boolean read , String tag){
		PrefsUtils.putValue(mContext, (STANDARD_IS_ADS_READ_KEY + tag), read);
	}
	
	
    
    /**
     * Returns null rather than "" when unset, and userLocationIsOpen relies on that null.
     */
    public String getOpenLocationWithCities() {
        String value = PrefsUtils.getString(mContext, standardLocationOpenCityKey, "");
        if (TextUtils.isEmpty(value) || "null".equalsIgnoreCase(value)) {
            value = null;
        }
        return  value;
    }

    public void saveOpenLocationWithProvinces(String[] values) {
        StringBuilder build = new StringBuilder("");
        for (int i = 0; i < values.length; i++) {
        	build.append(values[i]);
        	if (i != values.length-1) {
        		build.append(",");
        	}
        }
        PrefsUtils.putValue(mContext, standardLocationOpenProvinceKey, build.toString());
    }
    public String getOpenLocationWithProvinces() {
        String value = PrefsUtils.getString(mContext, standardLocationOpenProvinceKey, "");
        if (TextUtils.isEmpty(value) || "null".equalsIgnoreCase(value)) {
            value = null;
        }
        return  value;
    }
    /**
     * A null value leaves the stored province unchanged.
     */
    public void saveDeviceProvince(String value) {
        if (value != null) {
        	// 如果存在"省"需要替换
        	String result = value;
        	int index1 = value.lastIndexOf("省");
        	// The suffix is removed only when it is the last character and something precedes it.
        	// A value made of the suffix alone is stored unchanged, as is one with the suffix in
        	// the middle.
        	if (index1 == value.length() - 1 && index1 > 0) {
            	result = value.substring(0, value.length() - 1);
            }
        	PrefsUtils.putValue(mContext, standardLocationDeviceProvinceKey, result);
        }
    }
    public String getDeviceProvince() {
        return PrefsUtils.getString(mContext, standardLocationDeviceProvinceKey, "");
    }
    public void saveDeviceCity(String value) {
        if (value != null) {
        	
        	// 如果存在"市"需要替换
        	String result = value;
        	// The length check keeps a one-character value of the suffix alone from becoming "".
        	// For example, "X市" is stored as "X".
        	if (result.length() > 1 && result.endsWith("市")) {
            	result = result.substring(0, value.length() - 1);
            }
        	
        	PrefsUtils.putValue(mContext, standardLocationDeviceCityKey, result);
        }
    }
    public String getDeviceCity() {
        return PrefsUtils.getString(mContext, standardLocationDeviceCityKey, "");
    }
    /**
     * Writes the latitude key, which getDeviceLan reads. Null leaves it unchanged.
     */
    public void saveDeviceLan(String value) {
        if (value != null) {
        	PrefsUtils.putValue(mContext, standardLocationLatitudeKey, value);
        }
    }
    public String getDeviceLan() {
        return PrefsUtils.getString(mContext, standardLocationLatitudeKey, "");
    }
    /**
     * Writes the longitude key, which getDeviceLon reads.
     */
    public void saveDeviceLon(String value) {
        if (value != null) {
        	PrefsUtils.putValue(mContext, standardLocationLongitudeKey, value);
        }
    }
    public String getDeviceLon() {
        return PrefsUtils.getString(mContext, standardLocationLongitudeKey, "");
    }

    
    public String userRonglianSid() {
        return PrefsUtils.getString(mContext, standardRonglianSidKey, "");
    }
    /**
     * value must be non-null. Empty strings are skipped, as in the other Ronglian savers.
     */
    public void saveUserRonglianSid(String value) {
        if (value.length() > 0) {
        	PrefsUtils.putValue(mContext, standardRonglianSidKey, value);
        }
    }
    
    public String userRonglianPwd() {
        return PrefsUtils.getString(mContext, standardRonglianPwdKey, "");
    }
    public void saveUserRonglianPwd(String value) {
        if (value.length() > 0) {
        	PrefsUtils.putValue(mContext, standardRonglianPwdKey, value);
        }
    }
    
    public String userRonglianSubToken() {
        return PrefsUtils.getString(mContext, standardRonglianTokenKey, "");
    }
    /**
     * Stores under the token key, which userRonglianSubToken reads back.
     */
    public void saveUserRonglianVoipToken(String value) {
        if (value.length() > 0) {
        	PrefsUtils.putValue(mContext, standardRonglianTokenKey, value);
        }
    }
    
    public String userRonglianVoipAccount() {
        return PrefsUtils.getString(mContext, standardRonglianVoipKey, "");
    }
    /**
     * Stores under the voip key, which userRonglianVoipAccount reads back.
     */
    public void saveUserRonglianVoipAccount(String value) {
        if (value.length() > 0) {
        	PrefsUtils.putValue(mContext, standardRonglianVoipKey, value);
        }
    }
    
    /**
     * A stored text "null" is returned as null, while an unset key returns "". Callers should test
     * with TextUtils.isEmpty.
     */
    public String loginUserPhoneNum() {
        String phone = PrefsUtils.getString(mContext, standardUserPhoneNumKey, "");
        if (phone.equals("null")) {
        	phone = null;
        }
        return phone;
    }
    /**
     * The previous number is read before the write. NOTIFICATION_BIND_PHONE_SUC is broadcast only
     * when there was none before, so a first bind fires it and a later change of number does not.
     */
    public void saveLoginUserPhoneNum(String phone) {
        if (!TextUtils.isEmpty(phone)) {
        	String pre = loginUserPhoneNum();
        	PrefsUtils.putValue(mContext, standardUserPhoneNumKey, phone);
        	if (TextUtils.isEmpty(pre)) {
        		Intent intent = new Intent("NOTIFICATION_BIND_PHONE_SUC");
        		mContext.sendBroadcast(intent);
        	}
        }
    }

    public int userPropertyPoint() {
        return PrefsUtils.getInt(mContext, standardPropertyPointKey, 0);
    }
    
    /**
     * Negative values are ignored, while 0 is stored. The same rule holds for the coin,
     * coin-to-RMB, super-VIP and float property savers below.
     */
    public void saveUserPropertyPoint(int value) {
        if (value >= 0) {
        	PrefsUtils.putValue(mContext, standardPropertyPointKey, value);
        }
    }
    
    public int userPropertyCoin() {
        return PrefsUtils.getInt(mContext, standardPropertyCoinKey, 0);
    }
    
    public void saveUserPropertyCoin(int value) {
        if (value >= 0) {
        	PrefsUtils.putValue(mContext, standardPropertyCoinKey, value);
        }
    }
    
    public int userPropertyCoin2RMB() {
    	return PrefsUtils.getInt(mContext, standardPropertyCoin2RMBKey, 0);
    }
    public void saveUserPropertyCoin2RMB(int value) {
        if (value >= 0) {
        	PrefsUtils.putValue(mContext, standardPropertyCoin2RMBKey, value);
        }
    }
    
    
    public int userPropertySuperVip() {
        return PrefsUtils.getInt(mContext, standardPropertySuperVipKey, 0);
    }
    
    public void saveUserPropertySuperVip(int value) {
        if (value >= 0) {
        	PrefsUtils.putValue(mContext, standardPropertySuperVipKey, value);
        }
    }
    
    public int userPropertyLoginStatus() {
        return PrefsUtils.getInt(mContext, standardPropertyLoginStatusKey, 0);
    }
    
    /**
     * Stores any value, negative included.
     */
    public void saveUserPropertyLoginStatus(int value) {
    	PrefsUtils.putValue(mContext, standardPropertyLoginStatusKey, value);
    }

    /**
     * Compared against PFSystemTime.sysTimeInterval() in isVip, so it must be saved in the same
     * time unit.
     */
    public float userPropertyVipExpire() {
    	return PrefsUtils.getFloat(mContext, standardPropertyVipExpireKey, 0);
    }
    
    public void saveUserPropertyVipExpire(float value) {
        if (value >= 0) {
        	PrefsUtils.putValue(mContext, standardPropertyVipExpireKey, value);
        }
    }
    
    
    public float userPropertyCallPrice() {
    	return PrefsUtils.getFloat(mContext, standardPropertyCallPriceKey, 0);
    }
    
    public void saveUserPropertyCallPrice(float value) {
        if (value >= 0) {
        	PrefsUtils.putValue(mContext, standardPropertyCallPriceKey, value);
        }
    }
    
    public float userPropertyRMB() {
    	return PrefsUtils.getFloat(mContext, standardPropertyRMBKey, 0);
    }
    
    public void saveUserPropertyRMB(float value) {
        if (value >= 0) {
        	PrefsUtils.putValue(mContext, standardPropertyRMBKey, value);
        }
    }
    
    /**
     * Any exception while building the URL or starting the request is swallowed, and the teacher
     * summary reload runs either way. Each request leads to one NOTIFICATION_PROPERTY_SUC
     * broadcast, so this call produces two.
     */
    public void reloadUserProperty() {
    	try {
        String url = PFInterface.userPropertyUrl(AccountInfoManager.sharedManager().loginUserId());
        RoboSpiceManager.getInstance().startGetRequest(null, url, false,
        		infoRequestTag, 0,this);
    	}catch(Exception e) {}
    	reloadTeacherSummary();
    }
    
    /**
     * Tag for the property request, matched case-insensitively in onRequestSuccess.
     */
    static final String infoRequestTag = "infoRequestTag";
    
    /**
     * Its response is handled the same way as the property request, through
     * saveAccountInfoWithLoadedUserInfo.
     */
    public void reloadUserProfile() {
    	try {
        String url = PFInterface.userProfileUrl(AccountInfoManager.sharedManager().loginUserId());                                                           
        RoboSpiceManager.getInstance().startGetRequest(null, url, false, "loadRequestTag", 0,this);
    	}catch(Exception e) {}
    	reloadTeacherSummary();

    }
    
    /**
     * There is no try block here, so an exception from URL building or the request start reaches
     * the caller.
     */
    public void reloadTeacherSummary() {
    	String url = PFInterface.teacherSummary(AccountInfoManager.sharedManager().loginUserId());
    	RoboSpiceManager.getInstance().startGetRequest(null, url, false,
    			"fourthRequestTag", 0,this);	
    } 
    
	/**
	 * Dispatches on the request tag. A missing "errorCode" reads as 0 and counts as success. Any
	 * other code skips all saving but still broadcasts.
	 */
	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String result,
			String identifier) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			int errorCode = jsonObject.optInt("errorCode");
			if(errorCode == 0) {
				if(request.getTag().equalsIgnoreCase(infoRequestTag)) {
				    AccountInfoManager.sharedManager().saveAccountInfoWithLoadedUserInfo(jsonObject);
				}else if(request.getTag().equalsIgnoreCase("loadRequestTag")) {
					AccountInfoManager.sharedManager().saveAccountInfoWithLoadedUserInfo(jsonObject);
				}else if(request.getTag().equalsIgnoreCase("fourthRequestTag")) {
				    // isNull is true both for a missing "teacher" key and for a JSON null, and
				    // either case clears the teacher flag.
				    if(!jsonObject.isNull("teacher")) {
				    	AccountInfoManager.sharedManager().saveTeacher(true);
				    	// the prices the teacher may ask for a published video
				    	JSONArray prices = jsonObject.optJSONObject("teacher").optJSONArray("music_prices");
				    	// Without a "music_prices" array the previously saved prices stay
				    	// unchanged.
				    	if(prices != null) {
				    		String[] values = new String[prices.length()];
				    		for(int i = 0; i < values.length; i++) {
				    			values[i] = prices.optString(i);
				    		}
				    		AccountInfoManager.sharedManager().saveMusicPublishPrices(values);
				    	}
				    }else {
				    	AccountInfoManager.sharedManager().saveTeacher(false);
				    }
				}
			}else {
				Log.i(TAG, "errorDetail");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		// Sent after every response, including error codes and unparseable bodies, so receivers
		// can stop waiting whatever the outcome.
		Intent intent = new Intent("NOTIFICATION_PROPERTY_SUC");
		mContext.sendBroadcast(intent);
	}
	
	
	@Override
	public void onRequestFailed(RoboSpiceInstance request, String failureMsg) {
		// Failures send the same broadcast as successes, so receivers cannot tell them apart from
		// this intent alone.
		Intent intent = new Intent("NOTIFICATION_PROPERTY_SUC");
		mContext.sendBroadcast(intent);
	}

	 /**
	  * Either a super-VIP value of exactly 1 or an expiry later than the current system time makes
	  * the user a VIP. For example, super_vip 0 with expiry 100 against time 50 gives true; at
	  * time 150 it gives false.
	  */
	 public boolean isVip() {
			float systemTime =  PFSystemTime.sysTimeInterval()+0.0f;
			float vipexpire = userPropertyVipExpire();
			Log.i("timestarp", "time:"+systemTime);
			return ((userPropertySuperVip() == 1) || (vipexpire > systemTime));
	 } 
	 
	 
	 
	    /**
	     * This only changes the static field, so the value is lost when the process ends and is
	     * shared by every instance.
	     */
	    public void saveLocationCity(String city) {
	    	standardLocationCity = city;
	    }
	    public String getLocationCity() {
	    	return standardLocationCity;
	    }
	    
	    
	    public void saveUserSelectedCity(String city) {
	    	PrefsUtils.putValue(mContext, userSelectedCityKey, city);
	    }
	    public String getUserSelectedCity() {
	    	String str = PrefsUtils.getString(mContext, userSelectedCityKey, "");
	    	return str;
	    }
	    
	    /**
	     * Negative values are ignored, so coordinates below zero are never stored. The getter
	     * defaults to 0.
	     */
	    public void saveUserSelectedLatitude(float value) {
	        if (value >= 0) {
	        	PrefsUtils.putValue(mContext, userSelectedCityLatitudeKey, value);
	        }
	    }
	    public float getUserSelectedLatitude() {
	    	float value = PrefsUtils.getFloat(mContext, userSelectedCityLatitudeKey, 0.00f);
	    	return value;
	    }
	    
	    public void saveUserSelectedLongitude(float value) {
	        if (value >= 0) {
	        	PrefsUtils.putValue(mContext, userSelectedCityLongitudeKey, value);
	        }
	    }
	    public float getUserSelectedLongitude() {
	    	float value = PrefsUtils.getFloat(mContext, userSelectedCityLongitudeKey, 0.00f);
	    	return value;
	    }
	    
	    /**
	     * -1 is accepted, which matches the getter's default of -1 for no selection. Anything
	     * below -1 is ignored.
	     */
	    public void saveUserSelectedCityCode(int value) {
	        if (value >= -1) {
	        	PrefsUtils.putValue(mContext, userSelectedCityCodeKey, value);
	        }
	    }
	    public int getUserSelectedCityCode() {
	    	int value = PrefsUtils.getInt(mContext, userSelectedCityCodeKey, -1);
	    	return value;
	    }
	    
	    /**
	     * Falls back to the location city when no city is selected, then scans every group in
	     * MusicApplication.cities for a case-insensitive name match. An empty list gives false.
	     */
	    public boolean isInOpenCity() {
	    	boolean result = false;
	    	String selectedCity = getUserSelectedCity();
	    	if(selectedCity.isEmpty() || selectedCity.length() == 0)
	    	{
	    		selectedCity = getLocationCity();
	    	}
	    	if(MusicApplication.cities.size() > 0) {
	    		for(int i = 0; i < MusicApplication.cities.size(); i++) {
	    			PFCityActivity.Cities cities = MusicApplication.cities.get(i);
	        		for(int j = 0; j < cities.cities.size(); j++) {
	        			PFCityActivity.City city = cities.cities.get(j);
	        			if(selectedCity.equalsIgnoreCase(city.name)) {
	        				return true;
	        			}
	        		}
	    		}
	    	}
	    	
	    	return result;
	    }
	    
	    /**
	     * Same search as the no-argument form, but for the given name. cityName must be non-null,
	     * and an empty name falls back to the location city.
	     */
	    public boolean isInOpenCity(String cityName) {
	    	boolean result = false;
	    	
	    	if(cityName.isEmpty() || cityName.length() == 0)
	    	{
	    		cityName = getLocationCity();
	    	}
	    	
	    	if(MusicApplication.cities.size() > 0) {
	    		for(int i = 0; i < MusicApplication.cities.size(); i++) {
	    			PFCityActivity.Cities cities = MusicApplication.cities.get(i);
	        		for(int j = 0; j < cities.cities.size(); j++) {
	        			PFCityActivity.City city = cities.cities.get(j);
	        			if(cityName.equalsIgnoreCase(city.name)) {
	        				return true;
	        			}
	        		}
	    		}
	    	}
	    	
	    	return result;
	    }
	    
	    public void saveCityVarCode(String var_code) {
	    	
	    	PrefsUtils.putValue(mContext, userSelectedCityVarCodeKey, var_code);
	    }
	    
	    public String getCityVarCode() {
	    	String str = PrefsUtils.getString(mContext, userSelectedCityVarCodeKey, "");
	    	return str;
	    }
	    
	    public void saveQiniuBucket(String value) {
	    	PrefsUtils.putValue(mContext, Bucket, value);
	    }
	    public void saveQiniuCallbackUrl(String value) {
	    	PrefsUtils.putValue(mContext, CallbackUrl, value);
	    }
	    public void saveQiniuCallbackBodyType(String value) {
	    	PrefsUtils.putValue(mContext, CallbackBodyType, value);
	    }
	    
	    public void saveQiniuCallbackBody(String value) {
	    	PrefsUtils.putValue(mContext, CallbackBody, value);
	    }
	    public void saveQiniuCallbackBody_Img(String value) {
	    	PrefsUtils.putValue(mContext, CallbackBody_Img, value);
	    }
	    
	    public void saveQiniuCallbackBody_Audio(String value) {
	    	PrefsUtils.putValue(mContext, CallbackBody_Audio, value);
	    }
	    
	    public void saveQiniuCallbackBody_Video(String value) {
	    	PrefsUtils.putValue(mContext, CallbackBody_Video, value);
	    }
	    
	    public void saveQiniuPersistentNotifyUrl(String value) {
	    	PrefsUtils.putValue(mContext, PersistentNotifyUrl, value);
	    }

	    public void saveQiniuPersistentOps_Audio(String value) {
	    	PrefsUtils.putValue(mContext, PersistentOps_Audio, value);
	    }
	    
	    public void saveQiniuPersistentOps_Video(String value) {
	    	PrefsUtils.putValue(mContext, PersistentOps_Video, value);
	    }

	    public void saveQiniuPersistentPipeline(String value) {
	    	PrefsUtils.putValue(mContext, PersistentPipeline, value);
	    }
	    
	    /**
	     * Falls back to AppConstants both when the key is unset and when an empty string was
	     * saved, for example by saveQiniuConf with an empty field.
	     */
	    public String getQiniuBucket() {
	    	String str = PrefsUtils.getString(mContext, Bucket, AppConstants.QiniuBucketName);
	    	if(TextUtils.isEmpty(str)) {
	    		str = AppConstants.QiniuBucketName;
	    	}
	    	return str;
	    }
	    public String getQiniuCallbackUrl() {
	    	String str = PrefsUtils.getString(mContext, CallbackUrl, AppConstants.QiniuCallbackUrl);
	    	if(TextUtils.isEmpty(str)) {
	    		str = AppConstants.QiniuCallbackUrl;
	    	}
	    	return str;
	    }
	    /**
	     * Has no fallback, so it returns "" until a value is saved. The same holds for the audio
	     * ops and pipeline getters.
	     */
	    public String getQiniuCallbackBodyType() {
	    	String str = PrefsUtils.getString(mContext, CallbackBodyType, "");
	    	return str;
	    }
	    /**
	     * An empty stored body is replaced by the built-in template, exactly as a missing key is.
	     */
	    public String getQiniuCallbackBody() {
	    	String str = PrefsUtils.getString(mContext, CallbackBody, "key=$(etag)&mimeType=$(mimeType)&fsize=$(fsize)&endUser=$(endUser)&bucket=$(bucket)");
	    	if(TextUtils.isEmpty(str)) {
	    		str = "key=$(etag)&mimeType=$(mimeType)&fsize=$(fsize)&endUser=$(endUser)&bucket=$(bucket)";
	    	}
	    	return str;
	    }
	    public String getQiniuCallbackBody_Img() {
	    	String str = PrefsUtils.getString(mContext, CallbackBody_Img, "key=$(etag)&mimeType=$(mimeType)&fsize=$(fsize)&endUser=$(endUser)&bucket=$(bucket)&imageInfo=$(imageInfo)");
	    	if(TextUtils.isEmpty(str)) {
	    		str = "key=$(etag)&mimeType=$(mimeType)&fsize=$(fsize)&endUser=$(endUser)&bucket=$(bucket)&imageInfo=$(imageInfo)";
	    	}
	    	return str;
	    }
	    public String getQiniuCallbackBody_Audio() {
	    	String str = PrefsUtils.getString(mContext, CallbackBody_Audio, "key=$(etag)&mimeType=$(mimeType)&fsize=$(fsize)&endUser=$(endUser)&bucket=$(bucket)&avinfo=$(avinfo)&persistentId=$(persistentId)");
	    	if(TextUtils.isEmpty(str)) {
	    		str = "key=$(etag)&mimeType=$(mimeType)&fsize=$(fsize)&endUser=$(endUser)&bucket=$(bucket)&avinfo=$(avinfo)&persistentId=$(persistentId)";
	    	}
	    	return str;
	    }
	    public String getQiniuCallbackBody_Video() {
	    	String str = PrefsUtils.getString(mContext, CallbackBody_Video, "key=$(etag)&mimeType=$(mimeType)&fsize=$(fsize)&endUser=$(endUser)&bucket=$(bucket)&avinfo=$(avinfo)&persistentId=$(persistentId)");
	    	if(TextUtils.isEmpty(str)) {
	    		str = "key=$(etag)&mimeType=$(mimeType)&fsize=$(fsize)&endUser=$(endUser)&bucket=$(bucket)&avinfo=$(avinfo)&persistentId=$(persistentId)";
	    	}
	    	return str;
	    }
	    public String getQiniuPersistentNotifyUrl() {
	    	String str = PrefsUtils.getString(mContext, PersistentNotifyUrl, AppConstants.QiniuPersistentNotifyUrl);
	    	if(TextUtils.isEmpty(str)) {
	    		str = AppConstants.QiniuPersistentNotifyUrl;
	    	}
	    	return str;
	    }
	    public String getQiniuPersistentOps_Audio() {
	    	String str = PrefsUtils.getString(mContext, PersistentOps_Audio, "");
	    	return str;
	    }
	    public String getQiniuPersistentOps_Video() {
	    	// Like the callback bodies, an empty stored value falls back to the built-in ops
	    	// string.
	    	String str = PrefsUtils.getString(mContext, PersistentOps_Video, "avthumb/m3u8/vb/440k/rotate/auto;vframe/jpg/offset/1/rotate/auto;tupu-video/nrop;");
	    	if(TextUtils.isEmpty(str)) {
	    		str = "avthumb/m3u8/vb/440k/rotate/auto;vframe/jpg/offset/1/rotate/auto;tupu-video/nrop;";
	    	}
	    	return str;
	    }
	    public String getQiniuPersistentPipeline() {
	    	String str = PrefsUtils.getString(mContext, PersistentPipeline, "");
	    	return str;
	    }
	    
	    /**
	     * Copies every field of qiniuConf, which must be non-null, into its own key. Empty fields
	     * do not blank the getters that have fallbacks, because those getters swap "" for their
	     * defaults.
	     */
	    public void saveQiniuConf(QiniuConf qiniuConf) {
	    	saveQiniuBucket(qiniuConf.Bucket);
	    	saveQiniuCallbackUrl(qiniuConf.CallbackUrl);
	    	saveQiniuCallbackBodyType(qiniuConf.CallbackBodyType);
	    	saveQiniuCallbackBody(qiniuConf.CallbackBody);
	    	saveQiniuCallbackBody_Audio(qiniuConf.CallbackBody_Audio);
	    	saveQiniuCallbackBody_Img(qiniuConf.CallbackBody_Img);
	    	saveQiniuCallbackBody_Video(qiniuConf.CallbackBody_Video);
	    	saveQiniuPersistentNotifyUrl(qiniuConf.PersistentNotifyUrl);
	    	saveQiniuPersistentOps_Video(qiniuConf.PersistentOps_Video);
	    	saveQiniuPersistentPipeline(qiniuConf.PersistentPipeline);
	    	saveQiniuPersistentOps_Audio(qiniuConf.PersistentOps_Audio);
	    }
}
