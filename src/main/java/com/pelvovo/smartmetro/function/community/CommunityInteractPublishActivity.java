/*
 * One screen serves four kinds of community posting, chosen by the integer type extra: an
 * interaction post, a lost-article post, a clue for an existing lost-article entry, or a message.
 * onCreate reads the type (and for clues the entry id), the stored token and the device id.
 * initView then sets the title and wires the send button, the back button and a length limit on
 * the text box. The send button routes non-empty text to one of four senders, each starting its
 * task with the shared token and device id. The matching callback shows the server result and
 * closes the screen on code 200.
 */
package com.pelvovo.smartmetro.function.community;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.task.SetClueTask;
import com.pelvovo.smartmetro.task.SetLostArticleTask;
import com.pelvovo.smartmetro.task.SetMessageTask;
import com.pelvovo.smartmetro.task.SetSpeakTask;

import java.util.HashMap;

/**
 * 发布互动页面
 */
public class CommunityInteractPublishActivity extends BaseActivity implements
		SetSpeakTask.OnSetSpeakListener, SetMessageTask.OnSetMessageListener,
		SetLostArticleTask.OnSetLostArticleListener, SetClueTask.OnSetClueListener {
	private ImageView btn_left;
	private ImageView img_right;
	private TextView tv_title_header;
	private EditText et_search;
	private String token;
	private String deviceID;
	private SharedPreferences shared;
	private int type = 0;// 0：互动发布；1：失物招领发布 ；2：失物招领线索；3：发布留言
	private String id;
	/**
	 * Maximum number of characters the text box keeps; afterTextChanged trims input that goes past
	 * it.
	 */
	int num = 120;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_interact_publish);
		Intent intent = getIntent();
		// Defaults to 0, so an intent without a type opens the interaction form; a value outside 0
		// to 3 leaves the title unset and makes send do nothing.
		type = intent.getIntExtra("type", 0);
		if (type == 2) {
			// Only the clue form reads the entry id; setClue sends it ahead of the text.
			id = intent.getStringExtra("id");
		}
		shared = getSharedPreferences("userInfo", MODE_PRIVATE);
		// Falls back to an empty string when no token is stored, and that value is sent as-is with
		// each request.
		token = shared.getString("token", "");
		deviceID = MyApplication.getInstance().getUniqueID();
		initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		tv_title_header = (TextView) findViewById(R.id.tv_title_header);

		if (type == 0) {
			tv_title_header.setText("互动发布");
		} else if (type == 1) {
			tv_title_header.setText("失物招领发布");
		} else if (type == 2) {
			tv_title_header.setText("失物招领线索");
		} else if (type == 3) {
			tv_title_header.setText("发布留言");
		}

		img_right = (ImageView) findViewById(R.id.img_right);
		img_right.setVisibility(View.VISIBLE);
		img_right.setImageResource(R.drawable.send);
		img_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = et_search.getText().toString();
				// Only an exactly empty string is rejected; text made only of spaces passes and is
				// sent.
				if (content.equals("")) {
					Toast.makeText(CommunityInteractPublishActivity.this,
							"内容不能为空", Toast.LENGTH_SHORT).show();
				} else {
					if (type == 0) {
						setSpeak(content);
					} else if (type == 1) {
						setLostArticle(content);
					} else if (type == 2) {
						setClue(content);
					} else if (type == 3) {
						setMessage(content);
					}
				}

			}
		});

		btn_left = (ImageView) findViewById(R.id.img_left);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		et_search = (EditText) findViewById(R.id.et_search);

		// 限制输入字数不超过 num
		et_search.addTextChangedListener(new TextWatcher() {

			private CharSequence temp;// 监听前的文本
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;
				System.out.println("s="+s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				int i=num-s.length();
				selectionStart = et_search.getSelectionStart();
				selectionEnd = et_search.getSelectionEnd();
				if (temp.length() > num) {
					// Once the text has grown past num, for example to 121 characters with the
					// cursor at 121, the range 120 to 121 is deleted, removing the character just
					// before the cursor.
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					et_search.setText(s);
					et_search.setSelection(tempSelection);
				}
			}

		});

	}

	/**
	 * 互动发布接口
	 */
	private void setSpeak(String content) {
		// Content, token and device id are passed by position, so their order must match what
		// SetSpeakTask expects; the result comes back through onSetSpeak.
		SetSpeakTask task = new SetSpeakTask(this);
		task.execute(content, token, deviceID);
		task.setListener(this);
	}

	@Override
	public void onSetSpeak(HashMap<String, Object> map) {
		// The result map must carry an Integer under code; 200 means success, and any other value
		// shows the server's message text instead.
		int code = (Integer) map.get("code");
		if (code == 200) {
			Toast.makeText(this, "发布互动成功", Toast.LENGTH_SHORT).show();
			// Closing on success returns to the previous screen; on failure the screen stays open
			// with the text kept for another try.
			finish();
		} else {
			String msg = (String) map.get("message");
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 失物招领发布
	 */
	private void setLostArticle(String content) {
		SetLostArticleTask task = new SetLostArticleTask(this);
		task.execute(content, token, deviceID);
		task.setListener(this);
	}

	@Override
	public void onSetLostArticle(HashMap<String, Object> map) {
		int code = (Integer) map.get("code");
		if (code == 200) {
			Toast.makeText(this, "发布失物招领成功", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			String msg = (String) map.get("message");
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 发布失物招领线索
	 */
	private void setClue(String content) {
		SetClueTask task = new SetClueTask(this);
		// Unlike the other senders, the clue request leads with the entry id from the intent,
		// followed by text, token and device id.
		task.execute(id, content, token, deviceID);
		task.setListener(this);
	}

	@Override
	public void onSetClue(HashMap<String, Object> map) {
		int code = (Integer) map.get("code");
		if (code == 200) {
			Toast.makeText(this, "发布线索成功", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			String msg = (String) map.get("message");
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 发布留言
	 */
	private void setMessage(String content) {
		SetMessageTask task = new SetMessageTask(this);
		task.execute(content, token, deviceID);
		task.setListener(this);
	}

	@Override
	public void onSetMessage(HashMap<String, Object> map) {
		int code = (Integer) map.get("code");
		if (code == 200) {
			Toast.makeText(this, "留言成功", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			String msg = (String) map.get("message");
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}

	}
}
