/*
 * A VideoView that takes the full size its parent's measure specs allow, not the video's aspect
 * ratio.
 */
package com.drateno.advert.adapter.kit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class Yodo1VideoView extends VideoView {

    public Yodo1VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Yodo1VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Yodo1VideoView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //调用getDefaultSize()获取View的适配尺寸
        int height = getDefaultSize(0, heightMeasureSpec);
        // With 0 as the fallback, getDefaultSize returns the spec size for EXACTLY and AT_MOST and
        // 0 for UNSPECIFIED; an EXACTLY 1080 width spec gives 1080.
        int width = getDefaultSize(0, widthMeasureSpec);

        setMeasuredDimension(width, height);
    }

}
