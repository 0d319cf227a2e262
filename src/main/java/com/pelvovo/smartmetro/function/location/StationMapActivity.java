/*
 * Shows a station floor-plan web page: onCreate reads the "stationUrl" extra into a field, then
 * initView sets the header, hides the right icon, wires the left icon to close the screen and
 * loads that URL into the WebView.
 */
package com.pelvovo.smartmetro.function.location;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;

public class StationMapActivity extends BaseActivity{

	private TextView tv_title_header;
    private ImageView btn_left;
    private ImageView img_right;
    private WebView wv_map;
    
    private String stationUrl;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_station_map);
		Intent intent = getIntent();
		// Must be set before initView runs, because initView hands this exact value to loadUrl.
		stationUrl = intent.getStringExtra("stationUrl");
		initView();
	}
    
    private void initView() {
		tv_title_header = (TextView)findViewById(R.id.tv_title_header);
		tv_title_header.setText("站层图");
		img_right = (ImageView)findViewById(R.id.img_right);
		img_right.setVisibility(View.GONE);
		View imgback = findViewById(R.id.img_left);
		imgback.setVisibility(View.VISIBLE);
        imgback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StationMapActivity.this.finish();
            }
        });
        
        wv_map = (WebView)findViewById(R.id.wv_map);
	    wv_map.loadUrl(stationUrl);
    }
}
