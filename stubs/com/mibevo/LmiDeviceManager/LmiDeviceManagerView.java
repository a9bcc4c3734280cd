/*
 * Stand-in for the outside engine's LmiDeviceManagerView, which ships with the engine's native
 * libraries and cannot be had. This is a plain stand-in: a View that draws nothing and only
 * reports its life-cycle, size and touches to the Callback.
 */
package com.mibevo.LmiDeviceManager;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class LmiDeviceManagerView extends View {
    private final Callback callback;
    private boolean created = false;

    /**
     * Events of the view. Created comes once, with the first size; Render is never called here,
     * because nothing is drawn.
     */
    public interface Callback {
        void LmiDeviceManagerViewCreated();

        void LmiDeviceManagerViewRender();

        void LmiDeviceManagerViewResize(int width, int height);

        void LmiDeviceManagerViewTouchEvent(int x, int y, int actionType, int pointId);

        void LmiDeviceManagerViewAttached();

        void LmiDeviceManagerViewDetached();
    }

    public LmiDeviceManagerView(Context context, Callback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!created) {
            created = true;
            callback.LmiDeviceManagerViewCreated();
        }
        callback.LmiDeviceManagerViewResize(w, h);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        callback.LmiDeviceManagerViewAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        callback.LmiDeviceManagerViewDetached();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reports the pointer the action belongs to.
        int index = event.getActionIndex();
        callback.LmiDeviceManagerViewTouchEvent((int) event.getX(index), (int) event.getY(index),
                event.getActionMasked(), event.getPointerId(index));
        return true;
    }
}
