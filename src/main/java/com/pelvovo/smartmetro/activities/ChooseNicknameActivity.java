/*
 * Shows an edit box prefilled from the "nickname" extra and a save button. Saving returns the
 * box's current text under the same key with result code 20 and closes; leaving by back sets no
 * result.
 */
package com.pelvovo.smartmetro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Edits the user's nickname ("nickname"); the saved text comes back with result code 20.
 */
public class ChooseNicknameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("昵称");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText et_nickname = new EditText(this);
		// A missing extra gives null, which setText shows as an empty box.
		et_nickname.setText(getIntent().getStringExtra("nickname"));
		layout.addView(et_nickname);
		Button save = new Button(this);
		save.setText("保存");
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(20, new Intent().putExtra("nickname", et_nickname.getText().toString()));
				finish();
			}
		});
		layout.addView(save);
		setContentView(layout);
	}
}
