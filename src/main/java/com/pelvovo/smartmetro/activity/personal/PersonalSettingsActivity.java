/*
 * Loads the user's profile from the server into a JSONObject that the click handlers read, and
 * shows its nickname and mobile phone. Tapping the nickname opens the nickname editor with the
 * current profile fields. Tapping the phone first fetches a passcode and then opens the check
 * screen with it. Any child screen that returns RESULT_OK triggers a reload, and logging out
 * clears the stored login before finishing with RESULT_OK.
 */
package com.pelvovo.smartmetro.activity.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.pelvovo.smartmetro.BaseActivity.BaseActivity;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.http.HttpRequest;

import org.json.JSONObject;

/**
 * The logged-in user's settings from the Mine tab: nickname (ChangeNickNameActivity), mobile
 * phone (CheckUserActivity after an SMS code) and log out, which returns RESULT_OK.
 */
public class PersonalSettingsActivity extends BaseActivity {
    /**
     * Starts empty so that handlers used before the first load read empty strings from optString
     * instead of failing.
     */
    private JSONObject profile = new JSONObject();
    private TextView nickNameText, mobilePhoneText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        nickNameText = findViewById(R.id.tv_nick_name);
        mobilePhoneText = findViewById(R.id.tv_mobile_phone);
        // Uses request code 1, but onActivityResult ignores request codes and reloads on any
        // RESULT_OK.
        nickNameText.setOnClickListener(v -> startActivityForResult(new Intent(this, ChangeNickNameActivity.class)
                .putExtra("nickName", profile.optString("NickName"))
                .putExtra("Gender", profile.optString("Gender"))
                .putExtra("HeadImageUrl", profile.optString("HeadImageUrl")), 1));
        mobilePhoneText.setOnClickListener(v -> requestPasscode());
        findViewById(R.id.btn_logout).setOnClickListener(v -> {
            MyApplication.logout(this);
            setResult(RESULT_OK);
            finish();
        });
        loadProfile();
    }

    private void loadProfile() {
        new HttpRequest(this).url("https://api.example/ucity/user/person/profile").withAuth().send(new HttpRequest.ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                // The field swap and the view updates both run on the UI thread, which orders them
                // against the click handlers that read profile.
                runOnUiThread(() -> {
                    profile = (JSONObject) data;
                    nickNameText.setText("昵称：" + profile.optString("NickName"));
                    mobilePhoneText.setText(profile.optString("Mobilephone"));
                });
            }
        });
    }

    // CheckUserActivity compares the typed code with the one the server sent.
    private void requestPasscode() {
        new HttpRequest(this).url("https://api.example/ucity/push/passcode").withAuth().get().send(new HttpRequest.ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                // The phone number comes from the profile as last loaded, so before the first load
                // it is empty.
                Intent intent = new Intent(PersonalSettingsActivity.this, CheckUserActivity.class)
                        .putExtra("MobilePhone", profile.optString("Mobilephone"))
                        .putExtra("Passcode", ((JSONObject) data).optString("Passcode"));
                runOnUiThread(() -> startActivityForResult(intent, 424));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads after any child screen that returned RESULT_OK, whatever the request code, so a
        // changed nickname or phone shows up here.
        if (resultCode == RESULT_OK) loadProfile();
    }
}
