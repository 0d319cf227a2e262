/*
 * Image view that only holds settings for other code to read: a background colour and manual and
 * automatic refresh intervals in milliseconds, all zero by default. Nothing in this class reads
 * them to draw or refresh.
 */
package com.pelvovo.smartmetro.customview;

/**
 * @description: 如果采用xml自定义属性 还需要在onFinishInflate拿出来值保存
 * 这里采用纯java代码，传值
 */
public class QrCodeImage extends android.support.v7.widget.AppCompatImageView {
    private int bgColor=0;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }
    public void setAutoRefreshTimeMillis(int autoRefreshTime) {
        this.autoRefreshTimeMillis = autoRefreshTime;
    }
    /**
     * 手动刷新时间间隔
     */
    private int manualRefreshTimeMillis = 0;

    /**
     * 自动刷新时间间隔
     */
    private int autoRefreshTimeMillis = 0;

    /**
     * Setting a manual interval, even zero, makes the view clickable; setting the automatic
     * interval does not.
     */
    public void setManualRefreshTimeMillis(int manualRefreshTimeMillis) {
        this.manualRefreshTimeMillis = manualRefreshTimeMillis;
        //设置后就是可点击的了
        setClickable(true);
    }

    public int getManualRefreshTimeMillis() {
        return manualRefreshTimeMillis;
    }

    public int getAutoRefreshTimeMillis() {
        return autoRefreshTimeMillis;
    }

    /**
     * The only constructor is protected.
     */
    protected QrCodeImage() {
        super(null);
    }
}
