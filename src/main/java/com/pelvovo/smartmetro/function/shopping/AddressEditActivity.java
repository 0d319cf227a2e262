/*
 * Form screen that creates a delivery address or edits an existing one, chosen by the "id" intent
 * extra, where "0" means a new entry. For an existing id, initData starts GetAddrTask and
 * onGetAddr fills the fields and the default flag. Region names and IDs come back from
 * ChooseAddressAreaActivity through onActivityResult, while the shown region text sits in a static
 * TextView that SetData can update. Save and delete run AddOrUpdateAddrTask or DeleteAddrTask, and
 * on success the screen closes with result code 2.
 */
package com.pelvovo.smartmetro.function.shopping;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activities.ChooseAddressAreaActivity;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.task.AddOrUpdateAddrTask;
import com.pelvovo.smartmetro.task.DeleteAddrTask;
import com.pelvovo.smartmetro.task.GetAddrTask;
import com.pelvovo.smartmetro.util.ToastUtils;

import java.util.HashMap;

public class AddressEditActivity extends BaseActivity implements AddOrUpdateAddrTask.OnAddOrUpdateAddrListener, GetAddrTask.OnGetAddr, DeleteAddrTask.DeleteAddrListener {
    /**
     * id holds the server id of the address being edited, or "0" for a new one, and is passed to
     * both the save and delete tasks.
     */
    private String id = "", name, mobile, area, address;
    private String provinceName, provinceID, cityName, cityID, areaName, areaID;
    private boolean isDefault = false;
    private String postcode = "";
    private TextView tv_title_header, tvRight, tvDelete;
    /**
     * Static so the static SetData can write the region text; onDestroy clears it only while it
     * still belongs to this instance.
     */
    private static TextView tvArea;
    private EditText etName, etMobile, etAddress;
    private ImageView ivIsDefault;
    private LinearLayout llSetDefault, rlArea;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_edit);
        // Views must be bound before initData, which sets their text and listeners.
        initView();
        initData();
    }

    private void initData() {
        id = getIntent().getStringExtra("id");
        // Blank strings rather than null, so isValid can call equals on the region and contact
        // fields before any data arrives.
        areaID = "";
        cityID = "";
        provinceID = "";
        mobile = "";
        name = "";
        area = "";
        areaName = "";
        cityName = "";
        provinceName = "";
        // A new address skips the server load and hides the delete button.
        if (id.equals("0")) {
            tv_title_header.setText("新建地址");
            tvRight.setBackgroundColor(Color.parseColor("#fbfbfb"));
            tvDelete.setVisibility(View.GONE);
        } else {
            tv_title_header.setText("地址编辑");
            tvRight.setBackgroundColor(Color.parseColor("#fbfbfb"));
            tvDelete.setVisibility(View.VISIBLE);
            askForData();
        }

        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are read at click time, so the values saved are whatever is typed after
                // any load.
                name = etName.getText().toString();
                mobile = etMobile.getText().toString();
                address = etAddress.getText().toString();
                area = tvArea.getText().toString();
                // The phone format is checked first; only a valid number goes on to the
                // completeness check in isValid.
                boolean isMobile = isMobileNO(mobile);
                if (isMobile) {
                    if (isValid()) {
                        AddOrUpdateAddrTask addOrUpdateAddrTask = new AddOrUpdateAddrTask(AddressEditActivity.this);
                        addOrUpdateAddrTask.setListener(AddressEditActivity.this);
                        // Arguments are passed positionally in this order, with id still "0" for a
                        // new address.
                        addOrUpdateAddrTask.execute(provinceName, provinceID, cityName, cityID, areaName, areaID, address, postcode, name, mobile, isDefault, id,token,deviceID);
                    }
                } else {
                    ToastUtils.showToast(context, "请输入正确的手机号码");
                }
            }
        });
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteAddr();
            }
        });
        llSetDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only flips the local flag; it reaches the server only when the address is saved.
                isDefault = !isDefault;
                RefreshDefault();
            }
        });
        rlArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddressEditActivity.this, ChooseAddressAreaActivity.class);
                startActivityForResult(intent, 1);

            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only RESULT_OK is handled, so cancelling the picker keeps the previous region values.
        switch (resultCode) {
            case RESULT_OK:
                Bundle bundle = data.getExtras();
                // Stores the picked names and IDs that isValid and the save task use; the visible
                // region text is set separately through tvArea.
                provinceName = bundle.getString("provincename");
                cityName = bundle.getString("cityname");
                areaName = bundle.getString("areaname");
                provinceID = bundle.getString("provinceID");
                areaID = bundle.getString("areaID");
                cityID = bundle.getString("cityID");
                break;
        }
    }

    /**
     * Deletes the address with the current id; onDeleteAddr handles the reply.
     */
    private void DeleteAddr() {
        DeleteAddrTask task = new DeleteAddrTask(context);
        task.setListener(this);
        task.execute(id);
    }

    /**
     * Syncs the check icon with isDefault, after a toggle and after a load.
     */
    private void RefreshDefault() {
        if (isDefault) {
            ivIsDefault.setImageResource(R.drawable.address_ico_check_on);
        } else {
            ivIsDefault.setImageResource(R.drawable.address_ico_check_off);
        }

    }

    private void initView() {

        tv_title_header = (TextView) findViewById(R.id.tv_title_header);
        View v = findViewById(R.id.img_left);
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvRight = (TextView) findViewById(R.id.tv_right);
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText("保存");
        etName = (EditText) findViewById(R.id.et_addressedit_name);
        etMobile = (EditText) findViewById(R.id.et_addressedit_mobile);
        etAddress = (EditText) findViewById(R.id.et_addressedit_address);
        ivIsDefault = (ImageView) findViewById(R.id.iv_addressedit_isdefault);
        llSetDefault = (LinearLayout) findViewById(R.id.ll_addressedit_setdefault);
        tvArea = (TextView) findViewById(R.id.tv_addressedit_area);
        tvDelete = (TextView) findViewById(R.id.tv_addressedit_delete);
        rlArea = (LinearLayout) findViewById(R.id.rl_addressedit_area);
    }

    /**
     * Fails with a single toast if any of province, city, area, street, name or phone is empty;
     * postcode and the default flag are not checked.
     */
    private Boolean isValid() {
        Boolean result = true;
        if (provinceName.equals("") || cityName.equals("") || areaName.equals("") || address.equals("") || name.equals("") || mobile.equals("")) {
            result = false;
            Toast.makeText(this, "请填写完所有资料", Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    private void askForData() {
        GetAddrTask task = new GetAddrTask(this);
        task.setListener(this);
        task.execute(id);
    }


    /**
     * Shows only the three names joined with no separator and ignores the IDs; does nothing once
     * tvArea has been cleared.
     */
    public static void SetData(String ProvinceName, String ProvinceID, String CityName, String CityID, String AreaName, String AreaID) {
        if (tvArea != null) {
            tvArea.setText(ProvinceName + CityName + AreaName);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Comparing the view's context to this activity keeps an older instance's destruction from
        // clearing a newer instance's view.
        if (tvArea != null && tvArea.getContext() == this) {
            tvArea = null;
        }
        super.onDestroy();
    }

    /**
     * Requires exactly 11 digits starting with 1: "13800138000" passes, while "1380013800" (10
     * digits) or "23800138000" fail; null or empty returns false.
     */
    public static boolean isMobileNO(String mobiles) {

        String telRegex = "[1]\\d{10}";// "[1]"代表第1位为数字1，"\\d{10}"代表后面是10位0～9的数字。
        if (TextUtils.isEmpty(mobiles))
            return false;
        else
            return mobiles.matches(telRegex);
    }

    private void finishWithSavedResult() {
        // Result code 2 is set after both a successful save and a successful delete.
        setResult(2);
        finish();
    }

    @Override
    public void onGetAddr(HashMap<String, Object> result) {
        // The reply is read by key; code 200 means success, and any other code shows the map's
        // "message".
        int code = (int) result.get("code");
        if (code == 200) {
            provinceName = (String) result.get("province");
            provinceID = (String) result.get("provinceID");
            cityName = (String) result.get("city");
            cityID = (String) result.get("cityID");
            areaName = (String) result.get("area");
            areaID = (String) result.get("areaID");
            address = (String) result.get("street");
            postcode = (String) result.get("postcode");
            name = (String) result.get("revName");
            mobile = (String) result.get("mobile");
            isDefault = (boolean) result.get("isDefault");
            etName.setText(name);
            etMobile.setText(mobile);
            if (tvArea != null) {
                // Same region text as SetData: the three names joined with no separator.
                tvArea.setText(provinceName + cityName + areaName);
            }
            etAddress.setText(address);
            RefreshDefault();
        } else {
            ToastUtils.showToast(context, result.get("message").toString());
        }
    }

    @Override
    public void onAddOrUpdateAddr(HashMap<String, Object> map) {
        // On failure the screen stays open with the form intact and shows a fixed toast rather
        // than the server message.
        int code = (int) map.get("code");
        if (code == 200) {
            Toast.makeText(this, "提交成功", Toast.LENGTH_SHORT).show();
            finishWithSavedResult();
        } else {
            Toast.makeText(this, "提交失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDeleteAddr(HashMap<String, Object> map) {
        int code = (int) map.get("code");
        if (code == 200) {
            ToastUtils.showToast(context, "删除成功");
            finishWithSavedResult();
        } else {
            ToastUtils.showToast(context, map.get("message").toString());
        }
    }
}
