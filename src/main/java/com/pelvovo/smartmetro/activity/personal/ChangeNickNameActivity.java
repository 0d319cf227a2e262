/*
 * Edits the user's nickname, prefilled from the "nickName" extra. An input filter caps the text at
 * 16 weighted units, counting ASCII characters as 1 and all others as 2. A clear icon shows only
 * while the field is non-empty. On submit, blank text and text with characters outside the allowed
 * set are rejected. Otherwise the nickname is posted with the gender and head image URL received
 * in the extras, passed on unchanged, and on success the activity returns RESULT_OK.
 */
package com.pelvovo.smartmetro.activity.personal;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelvovo.smartmetro.BaseActivity.BaseActivity;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.http.HttpRequest;

public class ChangeNickNameActivity extends BaseActivity {

    private EditText nickNameEditText;
    private ImageView clearImageView;
    private Button submitButton;
    private Toolbar toolbar;

    /**
     * Initial nickname from the intent; may be null, which initViews handles when choosing the
     * clear icon's visibility.
     */
    private String nickName;

    /**
     * Gender and head image URL are only carried through to the profile request, never edited
     * here.
     */
    private String gender;
    private String headImageUrl;

    /**
     * The limit is in weighted units, so it allows 16 ASCII characters or 8 non-ASCII ones.
     */
    final int maxLength = 16;//要去设置的长度
    // ASCII characters count as 1, all others as 2
    InputFilter lengthFilter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // First weighs the existing text, skipping the range dstart..dend that the edit
            // replaces; the loop stops once the count passes the limit.
            int count = 0;
            int destIndex;
            for (destIndex = 0; count <= maxLength && destIndex < dest.length(); destIndex++) {
                if (destIndex >= dstart && destIndex < dend) {
                    continue;
                }
                if (dest.charAt(destIndex) < '\u0080') {
                    count++;
                } else {
                    count += 2;
                }
            }
            // When the kept text alone already exceeds the limit, a prefix of the existing text is
            // returned in place of the new input.
            if (count > maxLength) {
                return dest.subSequence(0, destIndex - 1);
            }
            int sourceIndex;
            // Adds the new characters one by one. Example: 14 ASCII units kept and "你好" typed
            // gives 16 after the first character and 18 after the second, so the loop exits with
            // sourceIndex 2.
            for (sourceIndex = 0; count <= maxLength && sourceIndex < source.length(); sourceIndex++) {
                if (source.charAt(sourceIndex) < '\u0080') {
                    count++;
                } else {
                    count += 2;
                }
            }
            // Drops the last counted character if it pushed the total over; in the example this
            // returns "你", for exactly 16 units.
            return source.subSequence(0, count > maxLength ? sourceIndex - 1 : sourceIndex);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_nick_name);

        nickName = getIntent().getStringExtra("nickName");
        gender = getIntent().getStringExtra("Gender");
        headImageUrl = getIntent().getStringExtra("HeadImageUrl");

        setPaddingBar(findViewById(R.id.activity_login));

        initViews();
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.argb(0xff, 0xff, 0xff, 0xff));
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                item.getItemId();
                return false;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        nickNameEditText = (EditText) findViewById(R.id.et_nickname);
        clearImageView = (ImageView) findViewById(R.id.img_del_nickname);
        submitButton = (Button) findViewById(R.id.btn_change_nickname);
        // The text is set before the filter is installed, so the prefilled nickname is not cut by
        // the length rule.
        nickNameEditText.setText(nickName);
        nickNameEditText.setFilters(new  InputFilter[] { lengthFilter });
        // Covers a missing extra as well as an empty one.
        if (nickName == null || nickName.length() == 0) {
            clearImageView.setVisibility(View.GONE);
        } else {
            clearImageView.setVisibility(View.VISIBLE);
        }
        nickNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (nickNameEditText.getText().toString().length() ==0) {
                    clearImageView.setVisibility(View.GONE);
                } else {
                    clearImageView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        clearImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged, which hides the icon again.
                nickNameEditText.setText("");
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("TAG",nickNameEditText.getText().toString() + "   1111");
                // Trimming rejects whitespace-only names, but the untrimmed text is what gets
                // submitted.
                if (nickNameEditText.getText().toString().trim().length() <1) {
                    MyApplication.showToast("请输入昵称");
                } else if (containsInvalidChar(nickNameEditText.getText().toString())){
                    MyApplication.showToast("包含非常规字符");
                } else {
                    submitNickName();
                }
            }
        });
    }

    /**
     * Returns true at the first character isValidChar rejects; an empty string returns false.
     */
    public static boolean containsInvalidChar(String str) {
        final int len = str.length();
        for (int i = 0; i < len; ++i) {
            char ch = str.charAt(i);
            if (!isValidChar(ch)){
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts NUL, tab, LF, CR, 0x20 to 0xD7FF and 0xE000 to 0xFFFD. Other control characters,
     * 0xFFFE and 0xFFFF are rejected, and so are surrogate halves, so any character stored as a
     * surrogate pair, such as an emoji, makes the name invalid.
     */
    private static boolean isValidChar(char ch) {
        return (ch == 0x0) || (ch == 0x9) || (ch == 0xa) || (ch == 0xd) || ((ch >= 0x20) && (ch <= 0xd7ff))
                || ((ch >= 0xe000) && (ch <= 0xfffd)) || ((ch >= 0x10000) && (ch <= 0x10ffff));
    }

    private void submitNickName() {
        String url = "https://api.example/ucity/user/person/profile/change";
        // Sends the text exactly as typed, leading and trailing spaces included.
        new HttpRequest(this).setUrl(url).withAuth().addParam("NickName", nickNameEditText.getText().toString())
                .addParam("HeadImageUrl", headImageUrl).addParam("Gender", gender).send(new HttpRequest.ResponseCallback() {
            @Override
            public void onSuccess(Object result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ChangeNickNameActivity.this,"昵称修改成功",Toast.LENGTH_SHORT).show();
                                // RESULT_OK lets the caller know the nickname changed before this
                                // screen closes.
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(int code, String msg) {
                // HttpRequest toasts network failures (-1, -200) and server codes, not HTTP statuses.
                if (code < 1000 && code != -1 && code != -200)
                    MyApplication.showToast("昵称修改失败");
            }
        });
    }
}
