/*
 * Builds a full-width dialog with a transparent background around a manually swiped image banner
 * whose pages come from the given BannerItem list. A static row of dots is added, one per item. A
 * separate MagicIndicator draws a moving white pill in slots that are offset by one from the
 * banner's page numbers, with a spare slot at each end. setupIndicator must run after the banner
 * view is found, because it attaches the page listener that forwards banner scroll and selection
 * events to the indicator. Both close paths call the listener without a null check, so it must be
 * non-null.
 */
package com.pelvovo.smartmetro.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.model.BannerItem;
import com.youth.banner.Banner;
import com.youth.banner.BannerConfig;
import com.youth.banner.Transformer;
import com.youth.banner.loader.ImageLoader;

import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.DummyPagerTitleView;

/**
 * Shows BannerItem images without autoplay, with a row of dots and a sliding line indicator.
 * Closing, or releasing the back key, reports to DismissListener.
 */
public class BannerDialog extends Dialog {
    private Context context;
    private Banner banner;
    private List<BannerItem> stations;
    private ResizableImageView closeButton;
    private DismissListener dismissListener;

    public interface DismissListener {
        void onClosed();
    }

    public BannerDialog(@NonNull Context context, List<BannerItem> stations, DismissListener listener) {
        super(context);
        this.context = context;
        this.stations = stations;
        this.dismissListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_notification_dialog);

        // Clearing the window background lets the layout's own shape show through. MATCH_PARENT
        // width stretches the dialog across the screen, while the height follows the content.
        final Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
            params.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        closeButton = findViewById(R.id.main_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                dismissListener.onClosed();
            }
        });

        banner = findViewById(R.id.banner);

        // The banner's built-in indicator is off; position is shown instead by the dots row and
        // the MagicIndicator built in setupIndicator.
        banner.setBannerStyle(BannerConfig.NOT_INDICATOR);
        banner.setBannerAnimation(Transformer.Default);
        banner.isAutoPlay(false);
        banner.setDelayTime(5000);
        //设置指示器位置（当banner模式中有指示器时）
        banner.setIndicatorGravity(BannerConfig.CENTER);

        // Each page object is cast to BannerItem, so the list given to setImages must hold only
        // BannerItems. Each image is fetched from its URL through the app-wide image helper.
        banner.setImageLoader(new ImageLoader() {
            @Override
            public void displayImage(Context context, Object o, View view) {
                loadImage(context, o, (ImageView) view);
            }

            public void loadImage(Context context, Object img, final ImageView imageView) {
                final BannerItem item = (BannerItem) img;
                MyApplication.imageHelper.load(imageView, item.getImageUrl());
            }
        });

        // Images are set before start so the banner builds its pages from this list.
        banner.setImages(stations);
        banner.start();

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_dots);


        // onKey fires for every key event, down and up alike, so onClosed runs only on back key
        // up. Returning false keeps the default handling, so back still dismisses.
        setOnKeyListener(new OnKeyListener() {


            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    dismissListener.onClosed();
                }
                return false;
            }
        });

        // Runs after banner is assigned, since setupIndicator registers the page listener on it.
        setupIndicator(stations.size());

        // Adds one dot per station. An empty list adds no dots and leaves the indicator with only
        // its two spare slots.
        for (int index = 0; index < stations.size(); ++index) {
            linearLayout.addView(createDot());
        }
    }

    /**
     * Each dot is a 6dp square with 7.3dp margins on both sides, so it takes about 20.6dp of the
     * row.
     */
    private View createDot() {
        View view = new View(context);
        view.setBackground(ContextCompat.getDrawable(context, R.drawable.shape6));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Util.convertDpToPixel(6, context), Util.convertDpToPixel(6, context));
        layoutParams.leftMargin = Util.convertDpToPixel(7.3f, context);
        layoutParams.rightMargin = Util.convertDpToPixel(7.3f, context);
        view.setLayoutParams(layoutParams);
        return view;
    }

    /**
     * Sizes the indicator at 11dp plus 25dp per page (3 pages give 86dp) and gives it pageCount +
     * 2 slots. Banner page p is drawn in slot p + 1, so slots 0 and pageCount + 1 are spare ends.
     */
    private void setupIndicator(final int pageCount) {
        final MagicIndicator magicIndicator = findViewById(R.id.magic_indicator1);

        // resize indicator width.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) magicIndicator.getLayoutParams();
        layoutParams.width = Util.convertDpToPixel(11 + 25 * pageCount, this.context);
        magicIndicator.setLayoutParams(layoutParams);

        final CommonNavigator commonNavigator = new CommonNavigator(this.context);
        magicIndicator.setBackgroundColor(Color.TRANSPARENT);
        // Adjust mode spreads the slots evenly across the indicator's fixed width instead of
        // scrolling them.
        commonNavigator.setAdjustMode(true);
        commonNavigator.setEnablePivotScroll(true);
        commonNavigator.setScrollPivotX(0.65f);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return pageCount + 2;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int index) {
                // Titles are empty placeholders that only fix the slot positions, so the sliding
                // line is all that is visible.
                DummyPagerTitleView dummyPagerTitleView = new DummyPagerTitleView(context);
                return dummyPagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // MODE_EXACTLY holds the line at 14dp wide. With a 6dp height and 3dp radius it
                // reads as a pill, and the accelerate/decelerate pair makes it stretch and
                // contract as it moves.
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                indicator.setLineHeight(UIUtil.dip2px(context, 6));
                indicator.setLineWidth(UIUtil.dip2px(context, 14));
                indicator.setRoundRadius(UIUtil.dip2px(context, 3));
                indicator.setStartInterpolator(new AccelerateInterpolator());
                indicator.setEndInterpolator(new DecelerateInterpolator(2.0f));
                indicator.setColors(Color.parseColor("#ffffff"));
                return indicator;
            }
        });

        magicIndicator.setNavigator(commonNavigator);


        banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.e("onPageScrolled", position + "position " + positionOffset + "px  " + positionOffsetPixels + "px ");
                // Scrolling forward from the last page is reported from slot 0 toward slot 1, so
                // the pill enters the first page's slot from the left instead of running into the
                // trailing spare slot. With 3 pages, position 2 at offset 0.4 is forwarded as slot
                // 0 at 0.4, while position 1 at 0.4 becomes slot 2 at 0.4.
                if (position == pageCount - 1 && positionOffset > 0 & positionOffsetPixels > 0) {
                    magicIndicator.onPageScrolled(0, positionOffset, positionOffsetPixels);
                } else {
                    magicIndicator.onPageScrolled(position + 1, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Shifted by one to match the slot layout.
                magicIndicator.onPageSelected(position + 1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                magicIndicator.onPageScrollStateChanged(state);
            }
        });

        // Places the pill on the first page's slot before any page event arrives.
        magicIndicator.onPageSelected(1);
    }
}
