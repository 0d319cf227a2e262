/*
 * Shows the static bus-to-station layout and pads its status bar view; it has no other behaviour.
 */
package com.pelvovo.smartmetro.activity;

import android.os.Bundle;

import com.pelvovo.smartmetro.BaseActivity.BaseActivity;
import com.pelvovo.smartmetro.R;

public class BusToStationActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_to_station);
        setPaddingBar(findViewById(R.id.statusbar));
    }
}
