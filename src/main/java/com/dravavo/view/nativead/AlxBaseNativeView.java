/*
 * Abstract RelativeLayout base for native ad views: subclasses supply render and hide, and read
 * the listener stored by setEventListener. The overridden lifecycle callbacks call super first and
 * then only log at MARK level.
 */
package com.dravavo.view.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.dravavo.base.AlxLogLevel;
import com.dravavo.entity.AlxNativeUIData;
import com.dravavo.util.AlxLogger;

public abstract class AlxBaseNativeView extends RelativeLayout {



    public AlxBaseNativeView(Context context) {
        super(context);
    }

    public AlxBaseNativeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlxBaseNativeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Holds null until setEventListener is called, so subclass code that reads it should allow for
     * null.
     */
    protected NativeEventListener listener;


    public abstract void render(AlxNativeUIData data);

    public abstract void hide();

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AlxLogger.log(AlxLogLevel.MARK, "AlxBaseNativeView", "onAttachedToWindow");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AlxLogger.log(AlxLogLevel.MARK, "AlxBaseNativeView", "onDetachedFromWindow");
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Visibility is logged as its raw int, so a hidden view logs onVisibilityChanged:8 for
        // View.GONE.
        AlxLogger.log(AlxLogLevel.MARK, "AlxBaseNativeView", "onVisibilityChanged:"+visibility);
    }

    /**
     * Replaces any earlier listener; passing null clears it.
     */
    public void setEventListener(NativeEventListener eventListener) {
        this.listener = eventListener;
    }
}
