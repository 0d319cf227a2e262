/*
 * Shows a dialog-like screen offering camera capture or gallery pick and returns an image path in
 * the "fileName" extra with result code 20. A camera result is the bitmap from the "data" extra,
 * written to a time-stamped file under /sdcard/myImage. A gallery result is the file path read
 * from the picked MediaStore row. The cancel button finishes without setting a result.
 */
package com.pelvovo.smartmetro.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.smartmetro.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChoosePhotoActivity extends Activity {

	private String fileName;
	private TextView takeButton;
	private TextView chooseButton;
	private TextView cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_choose_photo);

		// Tapping outside the window closes the screen.
		setFinishOnTouchOutside(true);
		Window wnd = getWindow();
		WindowManager.LayoutParams params = wnd.getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		wnd.setGravity(Gravity.CENTER);

		initView();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		takeButton = (TextView) findViewById(R.id.btn_take);
		chooseButton = (TextView) findViewById(R.id.btn_choose);
		cancelButton = (TextView) findViewById(R.id.btn_cancel);

		takeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});

		chooseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				choosePhoto();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 拍照
	 */
	private void takePhoto() {
		// The camera result is saved to external storage, so the camera is launched only when
		// storage is mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
			ContentValues values = new ContentValues();

			// Request code 1 marks the camera result and 2 the gallery result in onActivityResult.
			startActivityForResult(getImageByCamera, 1);
		} else {
			Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 从图库选择图片
	 */
	private void choosePhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				String sdStatus = Environment.getExternalStorageState();
				if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
					Log.v("TestFile", "SD card is not avaiable/writeable right now.");
				} else {
					// Without an output Uri, the camera intent returns a small bitmap in the
					// "data" extra.
					Bitmap b = (Bitmap) data.getExtras().get("data");
					FileOutputStream fout = null;

					// The name has 14 digits from year to second, so two captures within the same
					// second share one file.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
					Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
					String str = formatter.format(curDate);
					fileName = "/sdcard/myImage/" + str + ".png";

					File mfile = new File(fileName);
					// Creates the myImage directory if it is missing.
					mfile.getParentFile().mkdirs();
					if (!mfile.exists()) {
						try {
							mfile.createNewFile();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}

					try {
						fout = new FileOutputStream(fileName);
						b.compress(Bitmap.CompressFormat.JPEG, 100, fout);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// A null path tells the caller the image could not be saved.
						fileName = null;
					} finally {
						try {
							if (fout != null) {
								fout.flush();
								fout.close();
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}

					// Frees the bitmap memory once it has been written.
					b.recycle();
				}
			}
		} else if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				Cursor cursor = getContentResolver().query(uri, null, null, null, null);
				String path;
				try {
					cursor.moveToFirst();
					// The file path is looked up by its column name in the returned row.
					String id = cursor.getString(0);
					path = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.Media.DATA));
					String orientation = cursor.getString(2);
					String size = cursor.getString(3);
				} finally {
					cursor.close();
				}

				// fileName changes only when the gallery query succeeded.
				fileName = path;
			}
		}

		// Reached for every request and result code; after a cancel, fileName keeps its earlier
		// value, or null if it was never set.
		Intent intent = new Intent();
		intent.putExtra("fileName", fileName);
		setResult(20, intent);
		finish();
	}
}
