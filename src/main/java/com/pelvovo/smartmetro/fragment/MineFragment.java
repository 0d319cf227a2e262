/*
 * Builds the account page: a header with the user's name, avatar, points and daily sign-in button,
 * and a list of menu entries that each carry an Intent to open. Login state is read from a stored
 * token and an in-memory token; refreshLoginState either resets the header to its logged-out look
 * or calls loadUserInfo, which fills the header from a cached profile and then requests a fresh
 * one from the server. The visibility of tvTip doubles as the logged-in flag: it is GONE after a
 * profile is shown and VISIBLE after resetLoggedOutState. The created and userVisible flags make
 * refreshes touch views only after onCreateView has run, and signing in posts a request, animates
 * the points gained and reloads the profile a second later.
 */
package com.pelvovo.smartmetro.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.Adapter.MineFunctionAdapter;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activity.BankInformationActivity;
import com.pelvovo.smartmetro.activity.LoginActivity;
import com.pelvovo.smartmetro.activity.MainActivity;
import com.pelvovo.smartmetro.activity.MessageCenterActivity;
import com.pelvovo.smartmetro.activity.SettingsActivity;
import com.pelvovo.smartmetro.activity.WebViewActivity;
import com.pelvovo.smartmetro.activity.personal.PersonalSettingsActivity;
import com.pelvovo.smartmetro.activity.qrmetro.QrMetroRecordListActivity;
import com.pelvovo.smartmetro.activity.qrmetro.QrMetroRideListActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.net.ResponseChecker;
import com.pelvovo.smartmetro.model.MenuEntry;
import com.pelvovo.smartmetro.customview.BasePageFragment;
import com.pelvovo.smartmetro.customview.MyLayoutManage;
import com.pelvovo.smartmetro.customview.ObservableScrollView;
import com.pelvovo.smartmetro.common.ChannelType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.afinal.simplecache.ACache;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class MineFragment extends BasePageFragment {

  private Toolbar toolbar;
  private RelativeLayout loginLayout;
  private RecyclerView recyclerView;
  private LinearLayoutManager layoutManager;
  private MineFunctionAdapter menuAdapter;
  private List<MenuEntry> menuItems;
  private ImageOptions imageOptions;
  private TextView tvUsername;
  private TextView tvTip;
  private TextView tvCurIntegral;
  private TextView tvAddIntegral;
  private ImageView imgHead;
  private RelativeLayout rlSign;
  private View viewSignShadow;
  private Button btnSign;
  private Resources mResources;

  /**
   * Set at the end of onCreateView; until then the view fields are null, so refreshes triggered by
   * visibility or resume are skipped.
   */
  private boolean created = false;
  /**
   * Mirrors the last value given to setUserVisibleHint, so onResume refreshes only while this page
   * is the visible one.
   */
  private boolean userVisible = false;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_mine, container, false);
    // The default head drawable is shown while the avatar loads and when it fails, and the image
    // is clipped to a circle.
    imageOptions = new ImageOptions.Builder()
        .setLoadingDrawableId(R.drawable.ic_img_head)
        .setFailureDrawableId(R.drawable.ic_img_head)
        .setCircular(true)
        .build();
    mResources = getResources();
    // The menu entries must exist before initViews, because initViews hands menuItems to the
    // adapter.
    initMenuItems();
    initViews(view);
    created = true;
    return view;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  public static MineFragment newInstance() {
    return new MineFragment();
  }

  private void initViews(View view) {
    // The host activity must be a MainActivity; any other host throws ClassCastException on these
    // casts.
    toolbar = (Toolbar) view.findViewById(R.id.toolbar);
    ((MainActivity) getActivity()).setSupportActionBar(toolbar);// 这行代码实在Fragment中使用时需在外面套一层MainActivity
    // 不显示返回按钮
    ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    // 创建界面时直接隐藏标题
    ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        return false;
      }
    });

    loginLayout = (RelativeLayout) view.findViewById(R.id.layout_login);
    loginLayout.setOnClickListener(this::onLoginClicked);

    tvUsername = (TextView) view.findViewById(R.id.tv_username);
    tvTip = (TextView) view.findViewById(R.id.tv_tip);
    tvCurIntegral = (TextView) view.findViewById(R.id.tv_cur_integral);
    tvAddIntegral = (TextView) view.findViewById(R.id.tv_add_integral);
    imgHead = (ImageView) view.findViewById(R.id.img_head);
    rlSign = (RelativeLayout) view.findViewById(R.id.rl_sign);
    viewSignShadow = view.findViewById(R.id.view_sign_shadow);
    btnSign = (Button) view.findViewById(R.id.btn_sign_integral);
    btnSign.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // tvTip is hidden only after a profile has been shown, so GONE means logged in and the
        // sign request is sent; otherwise the login screen opens with request code 422.
        if(tvTip.getVisibility() == View.GONE){
          signIn();
        }else{
          Intent intent = new Intent(getContext(), LoginActivity.class);
          startActivityForResult(intent, 422);
        }
      }
    });

    menuAdapter = new MineFunctionAdapter(menuItems);
    recyclerView = (RecyclerView) view.findViewById(R.id.rv_mine_item);
    layoutManager = new MyLayoutManage(getContext(), LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(layoutManager);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    recyclerView.setAdapter(menuAdapter);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setFocusable(false);

    ObservableScrollView scrollView =
        (ObservableScrollView) view.findViewById(com.zenvono.library.R.id.scrollView);
    scrollView.setScrollViewListener(
        (x,y,w,z,t)->{
          onScrollChanged(x,y,w,z,t);
        }
    );

    // During the first onCreateView, created is still false, so the header is filled right away;
    // on a later view creation the flag is already true, and refreshes come from onResume or
    // setUserVisibleHint instead.
    if (!created)
      refreshLoginState();
  }

  private void onLoginClicked(View view) {
    // When logged out (tip visible) this opens login with 422; when logged in it opens personal
    // settings with 423, whose RESULT_OK onActivityResult treats as a logout.
    if (tvTip.getVisibility() != View.GONE) {
      Intent intent = new Intent(getContext(), LoginActivity.class);
      startActivityForResult(intent, 422);
    } else {
      Intent intent = new Intent(getContext(), PersonalSettingsActivity.class);
      startActivityForResult(intent, 423);
    }
  }

  private void initMenuItems() {
    menuItems = new ArrayList<>();
    // Each entry's Intent is built with getContext(), so this must run while the fragment is
    // attached; the first three entries use the constructor with an extra boolean argument and the
    // last five use the shorter one.
    menuItems.add(new MenuEntry(
        "扣费记录"
        , "乘车消费记录"
        , R.drawable.ic_icon_01
        , 0
        , new Intent(getContext(), QrMetroRecordListActivity.class)
        , true
        , "payrecord"
    ));
    menuItems.add(new MenuEntry(
        "我的钱包"
        , "支付方式管理"
        , R.drawable.ic_icon_02
        , 0
        , new Intent(getContext(), BankInformationActivity.class)
        , true
        , "wallet"
    ));
    menuItems.add(new MenuEntry(
        "过闸记录"
        , "二维码进出站记录"
        , R.drawable.ic_icon_03
        , 0
        , new Intent(getContext(), QrMetroRideListActivity.class)
        , true
        , "gaterecord"
    ));
    menuItems.add(new MenuEntry(
        "消息中心"
        , "消息中心"
        , R.drawable.ic_icon_08
        , 2
        , new Intent(getContext(), MessageCenterActivity.class)
        , "messages"
    ));
    menuItems.add(new MenuEntry(
        "失物招领"
        , "乘客服务"
        , R.drawable.ic_icon_05
        , 2
        , new Intent(getContext(), WebViewActivity.class)
        .putExtra("URL",  "https://static-pages.example/static/LostProperty.html")
        .putExtra("title", "失物招领")
        , "lostfound"
        ));
    menuItems.add(new MenuEntry(
        "乘车须知"
        , "文明乘车"
        , R.drawable.ic_icon_06
        , 2
        , new Intent(getContext(), WebViewActivity.class)
        .putExtra("URL", "https://static-pages.example/static/PassengerNotice.html")
        .putExtra("title", "乘车须知")
        , "notice"
    ));
    menuItems.add(new MenuEntry(
        "用户反馈"
        , "问题及建议"
        , R.drawable.ic_icon_07
        , 2
        , new Intent(getContext(), WebViewActivity.class)
        .putExtra("URL",  "https://static-pages.example/static/Questions&Suggestions.html")
        .putExtra("title", "用户反馈")
        , "feedback"
    ));
    menuItems.add(new MenuEntry(
        "设置"
        , ""
        , R.drawable.ic_icon_04
        , 2
        , new Intent(getContext(), SettingsActivity.class)
        , "settings"
    ));
  }

  @Override
  public void loadData() {
  }

  public static String getRelationId() {
    // Returns an empty string when no Guid is stored; otherwise it reads the key "SH_RelationId"
    // followed by the Guid, e.g. Guid "g1" reads "SH_RelationIdg1", which also defaults to empty.
    String guid = MyApplication.userInfoPrefs.getString("Guid", "");
    if(TextUtils.isEmpty(guid)){
      return "";
    }else {
      return MyApplication.userInfoPrefs.getString("SH_RelationId"+guid, "");
    }
  }

  public static Intent createEmpowerIntent(Context context, ChannelType channel){
    // The channel is appended to the query string through its toString value.
    return new Intent(context, WebViewActivity.class)
        .putExtra("URL",
            "https://static-pages.example/static/Empower.html?channel="+channel)
        .putExtra("needLogin", true)
        .putExtra("title", "用户授权")
        .putExtra("hideMenu", true)
        ;
  }

  private void refreshLoginState(){
    // The header is reset only when both the stored token and MyApplication.token are empty;
    // either one being present is enough to load the profile.
    if(MyApplication.userInfoPrefs.getString("token", "").equals("")
        && TextUtils.isEmpty(MyApplication.token)) {
      resetLoggedOutState();
    } else {
      loadUserInfo(true);
    }
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    userVisible = isVisibleToUser;
    // This hint can arrive before the view exists, so the refresh waits for created.
    if(isVisibleToUser && created){
      refreshLoginState();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (userVisible && created){
      refreshLoginState();
    }
  }

  // 读取用户信息
  private static long lastRequestTime;
  /**
   * Shows the cached profile first if there is one, then asks the server for a fresh one unless
   * the previous call was within a second; with updateSignButton false the cached path leaves the
   * sign button as it is, which showCoinGain relies on after it has already set the signed look.
   */
  private void loadUserInfo(boolean updateSignButton) {
    ACache aCache = MyApplication.cacheManager;
    // The profile response below writes this cache under the same key; on a first run it is null
    // and the header waits for the network.
    JSONObject jsonObject = aCache.getAsJSONObject("user_info_data");
    if(jsonObject != null){
      try {
        String headImgUrl = jsonObject.getString("HeadImageUrl");
        String nickName = jsonObject.getString("NickName");
        int curIntegral = jsonObject.getInt("Coin");
        boolean sign = jsonObject.getBoolean("Signed");
        String phone = jsonObject.getString("Mobilephone");
        boolean bindCard = jsonObject.getBoolean("BindCard");
        int extension = jsonObject.getInt("Extension");
        // Only BindCard and Extension are stored from the cache; Guid is stored only from the
        // server response.
        MyApplication.prefsEditor
            .putBoolean("BindCard",bindCard)
            .putInt("Extension",extension)
            .commit();

        // 每三位数字加逗号分隔
        Pattern pattern = Pattern.compile("(?<=\\d)(?=(\\d\\d\\d)+$)");
        // The lookahead matches each position followed by a multiple of three digits up to the
        // end, and the lookbehind keeps a comma off the front: 1234567 becomes 1,234,567, and 123
        // stays 123.
        Matcher matcher = pattern.matcher(curIntegral+"");
        String result = matcher.replaceAll(",");
        tvCurIntegral.setText(result);
        tvCurIntegral.setVisibility(View.VISIBLE);
        tvUsername.setText(TextUtils.isEmpty(nickName)?"用户"+phone:nickName);
        tvTip.setVisibility(View.GONE);

        if (updateSignButton) {
          if(sign){
            Drawable d = mResources.getDrawable(R.drawable.bg_btn_sign_off);
            btnSign.setText("今日已签到");
            rlSign.setBackground(d);
            btnSign.setEnabled(false);
            viewSignShadow.setVisibility(View.GONE);
          }else {
            Drawable d = mResources.getDrawable(R.drawable.bg_sign_in);
            rlSign.setBackground(d);
            viewSignShadow.setVisibility(View.VISIBLE);
            btnSign.setText("签到得积分");
            btnSign.setEnabled(true);
          }
        }
        loadHeadImage(headImgUrl);
      } catch (JSONException e) {
        // A missing or mistyped field stops the header update part way and is only printed; the
        // network request below still runs.
        e.printStackTrace();
      }
    }

    // 一秒内重复调用时不再请求
    long thisRequestTime = System.currentTimeMillis();
    // lastRequestTime is static, so the one-second window is shared by all instances, and it moves
    // forward even when a call is skipped: with calls at 0 ms, 800 ms and 1700 ms only the first
    // sends a request, since each later call comes within 1000 ms of the one before.
    if (thisRequestTime - lastRequestTime <=1000){
      lastRequestTime = thisRequestTime;
      return;
    }
    lastRequestTime = thisRequestTime;

    // The reply to this request arrives in the callback below, not in this method.
    RequestParams params = ResponseChecker.ucityParams("https://user-api.example/ucity/user/person/profile");
    x.http().post(params, new Callback.CommonCallback(){

      @Override
      public void onSuccess(Object o) {

        handleProfileResponse((String)o);
      }

      public void handleProfileResponse(String o) {
        Log.e("onSuccess11", o);

        // Only a response that ResponseChecker accepts updates the cache and the header; a
        // rejected one leaves both as they were.
        if(ResponseChecker.checkResponse(o, getContext())) {
          try {

            JSONObject jsonObject = new JSONObject(o).getJSONObject("Data");
            // The fresh Data object replaces the cached profile, so the next loadUserInfo starts
            // from it.
            aCache.put("user_info_data", jsonObject);
            String headImgUrl = jsonObject.getString("HeadImageUrl");
            String nickName = jsonObject.getString("NickName");
            String guid = jsonObject.getString("Guid");
            int curIntegral = jsonObject.getInt("Coin");
            boolean sign = jsonObject.getBoolean("Signed");
            String phone = jsonObject.getString("Mobilephone");
            int extension = jsonObject.getInt("Extension");
            boolean bindCard = jsonObject.getBoolean("BindCard");
            // Guid is stored here, and getRelationId needs it to find the relation id.
            MyApplication.prefsEditor
                .putInt("Extension", extension)
                .putString("Guid", guid)
                .putBoolean("BindCard",bindCard)
                .commit();

            Pattern pattern = Pattern.compile("(?<=\\d)(?=(\\d\\d\\d)+$)");
            Matcher matcher = pattern.matcher(curIntegral+"");
            String result = matcher.replaceAll(",");
            tvCurIntegral.setText(result);
            tvCurIntegral.setVisibility(View.VISIBLE);
            tvUsername.setText(TextUtils.isEmpty(nickName)?"用户"+phone:nickName);
            tvTip.setVisibility(View.GONE);

            // Unlike the cached path, this branch updates the sign button whatever
            // updateSignButton was.
            if(sign){
              Drawable d = mResources.getDrawable(R.drawable.bg_btn_sign_off);
              btnSign.setText("今日已签到");
              rlSign.setBackground(d);
              btnSign.setEnabled(false);
              viewSignShadow.setVisibility(View.GONE);
            }else {
              Drawable d = mResources.getDrawable(R.drawable.bg_sign_in);
              rlSign.setBackground(d);
              viewSignShadow.setVisibility(View.VISIBLE);
              btnSign.setText("签到得积分");
              btnSign.setEnabled(true);
            }
            loadHeadImage(headImgUrl);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }

      @Override
      public void onError(Throwable throwable, boolean b) {
        // A network failure only shows a toast; the header keeps whatever the cached profile put
        // there.
        MyApplication.showToast("数据请求失败,请检查网络");
      }

      @Override
      public void onCancelled(Callback.CancelledException e) {

      }

      @Override
      public void onFinished() {

      }
    });

  }

  private void loadHeadImage(String headImgUrl) {

    // Avatars are cached under their URL, so a URL already in the cache is shown without loading.
    Drawable cachedIcon = MyApplication.cacheManager.getAsDrawable(headImgUrl);

    if(cachedIcon != null){
      imgHead.setImageDrawable(cachedIcon);
    }else {
      x.image().loadDrawable(headImgUrl, imageOptions, new Callback.CommonCallback<Drawable>() {
        @Override
        public void onSuccess(Drawable result) {
          imgHead.setImageDrawable(result);
          // Storing the drawable lets the next loadHeadImage for this URL be served from the
          // cache.
          MyApplication.cacheManager.put(headImgUrl, result);
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {

        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {

        }

        @Override
        public void onFinished() {

        }
      });
    }
  }

  // 签到
  private void signIn(){
    // The button handler calls this only when tvTip is GONE, that is, after a profile has been
    // shown.
    RequestParams params = ResponseChecker.ucityParams("https://user-api.example/ucity/user/sign");
    x.http().post(params, new Callback.CommonCallback(){

      @Override
      public void onSuccess(Object o) {
        handleSignResponse((String)o);
      }

      public void handleSignResponse(String o) {
        Log.e("onSuccess", params.getUri()+"  "+o);

        if(ResponseChecker.checkResponse(o, getContext())) {
          try {
            final JSONObject jsonObject = new JSONObject(o).getJSONObject("Data");
            // Coin is read as a double and truncated to an int for display, e.g. 5.0 is shown as
            // "+ 5".
            double coin = jsonObject.getDouble("Coin");
            showCoinGain((int) coin+"");

            // The button switches to the signed look here, without waiting for the profile reload
            // that showCoinGain schedules.
            Drawable d = mResources.getDrawable(R.drawable.bg_btn_sign_off);
            btnSign.setText("今日已签到");
            rlSign.setBackground(d);
            btnSign.setEnabled(false);
            viewSignShadow.setVisibility(View.GONE);

          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }

      @Override
      public void onError(Throwable throwable, boolean b) {
        MyApplication.showToast("数据请求失败,请检查网络");
      }

      @Override
      public void onCancelled(Callback.CancelledException e) {

      }

      @Override
      public void onFinished() {

      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful return from personal settings (423) resets the header; the login result
    // (422) is not handled here, so the header relies on onResume or a visibility change to
    // refresh.
    if (requestCode == 423 && resultCode == MineFragment.this.getActivity().RESULT_OK) {
      resetLoggedOutState();
    }
  }

  private void resetLoggedOutState(){
    // Returns the header to its logged-out look; making tvTip VISIBLE is what the click handlers
    // read as logged out.
    tvCurIntegral.setVisibility(View.GONE);
    imgHead.setImageDrawable(mResources.getDrawable(R.drawable.ic_img_head));
    tvUsername.setText("立即登录");
    tvTip.setVisibility(View.VISIBLE);
    tvCurIntegral.setText("0");
    Drawable d = mResources.getDrawable(R.drawable.bg_sign_in);
    rlSign.setBackground(d);
    viewSignShadow.setVisibility(View.VISIBLE);
    btnSign.setText("签到得积分");
    btnSign.setEnabled(true);
  }

  private void playFloatAnimation(View view){
    view.setVisibility(View.VISIBLE);

    // Moves the view 40 pixels up while fading it in over 1000 ms, and fill-after keeps it at the
    // end position.
    TranslateAnimation translateAnimation =  new TranslateAnimation(0,  0,0, -40);
    AlphaAnimation alphaAnimation = new AlphaAnimation(0,  1);

    AnimationSet animationSet = new AnimationSet(true);
    animationSet.setFillAfter(true);
    animationSet.setDuration(1000);

    animationSet.addAnimation(translateAnimation);
    animationSet.addAnimation(alphaAnimation);

    view.startAnimation(animationSet);

    // After the rise ends the view fades out over 500 ms; fill-after then leaves it VISIBLE but
    // fully transparent.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        fadeOutView(view);
      }
    }, 1000);
  }

  private void fadeOutView(View view){
    AlphaAnimation alphaAnimation = new AlphaAnimation(1,  0);

    AnimationSet animationSet = new AnimationSet(true);
    animationSet.setFillAfter(true);
    animationSet.setDuration(500);

    animationSet.addAnimation(alphaAnimation);

    view.startAnimation(animationSet);
  }

  private void showCoinGain(String value){
    tvAddIntegral.setText("+ "+value);
    playFloatAnimation(tvAddIntegral);

    // 延迟一秒后刷新用户信息
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        // Passing false keeps the signed look already set by handleSignResponse; if the previous
        // profile request was less than a second ago, only the cached profile is shown.
        loadUserInfo(false);
      }
    }, 1000);

  }

  private static void onScrollChanged(ObservableScrollView basicScrollView,
                               int left, int top, int oldLeft, int oldTop) {

  }
}
