/*
 * VideoView that fills whatever space its parent allows and ignores the video's aspect ratio; the
 * other overrides only call super.
 */
package com.pelvovo.smartmetro.customview

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.VideoView

class CustomVideoView(context: Context, attrs: AttributeSet) : VideoView(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With a default size of 0, an UNSPECIFIED spec measures as 0, while EXACTLY and AT_MOST
        // take the spec's size.
        setMeasuredDimension(View.getDefaultSize(0, widthMeasureSpec), View.getDefaultSize(0, heightMeasureSpec))
    } // 使屏幕可以容纳该视频

    override fun setOnPreparedListener(l: MediaPlayer.OnPreparedListener) {
        super.setOnPreparedListener(l)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyDown(keyCode, event)
    }


}
