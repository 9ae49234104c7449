/*
 * Lets the user type or pick a recipient's name and phone, and returns them to the caller as an
 * activity result. The fields are filled by hand, or from the contacts picker that onPickContact
 * starts; onActivityResult copies the chosen contact's display name and number into them. Leaving
 * by the back key or the header's left button sets RESULT_OK with a Reciever extra only when both
 * fields are non-empty. Otherwise no result is set here, so the caller gets the platform default
 * of RESULT_CANCELED.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

public class PFPickRecieverActivity extends BaseActivity implements PFHeader.PFHeaderListener{

    /**
     * Extra key the caller must use to read the Reciever from the result intent.
     */
    public static final String RECIEVER = "RECIEVER";
    private EditText name, phone;
    private PFHeader mHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfpick_reciever);

        initViews();
        initEvents();
    }

    protected void initViews() {
        name = (EditText) findViewById(R.id.input_nickname);
        phone = (EditText) findViewById(R.id.input_phone);
        mHeader = (PFHeader) findViewById(R.id.registerActivity_header);
        mHeader.setDefaultTitle("邀请好友","");
        mHeader.setListener(this);
    }

    protected void initEvents() {

    }

    @Override
    public void onBackPressed() {
        // The check looks at the untrimmed text, so a field holding only spaces passes and is
        // stored as an empty string after trim.
        if (!TextUtils.isEmpty(name.getText()) && !TextUtils.isEmpty(phone.getText())) {
            Intent intent = new Intent();
            com.jalritec.ychmusic.activity2.classroom.PFParticpationActivity.Reciever reciever = new com.jalritec.ychmusic.activity2.classroom.PFParticpationActivity.Reciever();
            reciever.setPhone(phone.getText().toString().trim());
            reciever.setName(name.getText().toString().trim());
            intent.putExtra(RECIEVER, reciever);
            setResult(RESULT_OK, intent);
        }
        // setResult must come before this call, because super.onBackPressed finishes the activity
        // and the result is delivered then.
        super.onBackPressed();
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {

    }

    public void onPickContact(View btn) {
        // Request code 0 is not checked in onActivityResult, which reacts to any RESULT_OK result.
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            ContentResolver reContentResolverol = getContentResolver();
            Uri contactData = data.getData();
            @SuppressWarnings("deprecation")
            Cursor cursor = managedQuery(contactData, null, null, null, null);
            cursor.moveToFirst();
            String username = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // Selects every phone row whose CONTACT_ID equals the picked contact's _ID.
            Cursor phone = reContentResolverol.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
            // Both fields are rewritten for each row, so the last number wins; a contact with two
            // numbers ends up with the second one in the field.
            while (phone.moveToNext()) {
                String usernumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                name.setText(username);
                // this.phone is needed because the local cursor named phone hides the EditText
                // field.
                this.phone.setText(usernumber);
            }
            phone.close();
        }
    }
}
