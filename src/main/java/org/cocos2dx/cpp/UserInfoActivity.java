/*
 * Forwards straight to PersonalInfoActivity for the logged-in user's id and closes itself at once.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;

/**
 * The game's "my info": the logged-in user's home page in the app (PersonalInfoActivity).
 */
public class UserInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, PersonalInfoActivity.class);
        intent.putExtra(PersonalInfoActivity.INTENT_PARAM_USERID, AccountInfoManager.sharedManager().loginUserId());
        startActivity(intent);
        // Finishing right away keeps this empty screen off the back stack, so leaving the profile
        // returns to the screen that opened it.
        finish();
    }
}
