/*
 * Builds a radio list of the three gender choices in code and checks the one that matches the
 * incoming "gender" extra, which is 0 when absent. A tap on any choice returns that choice's index
 * under "gender" with result code 20 and closes the screen.
 */
package com.pelvovo.smartmetro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Picks the user's gender ("gender": 0 secret, 1 male, 2 female); the pick comes back with
 * result code 20.
 */
public class ChooseGenderActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("性别");
		RadioGroup group = new RadioGroup(this);
		String[] names = {"保密", "男", "女"};
		for (int i = 0; i < names.length; i++) {
			RadioButton button = new RadioButton(this);
			button.setId(View.generateViewId());
			button.setText(names[i]);
			button.setPadding(20, 30, 20, 30);
			group.addView(button);
			// The loop index is the gender value, so the order of the names array fixes the
			// mapping. It is copied to a final local so the click listener can capture it.
			final int gender = i;
			button.setChecked(gender == getIntent().getIntExtra("gender", 0));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(20, new Intent().putExtra("gender", gender));
					finish();
				}
			});
		}
		setContentView(group);
	}
}
