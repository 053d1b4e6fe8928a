/*
 * A SurfaceView whose draw, dispatchDraw and onDraw are empty, so nothing is painted through these
 * methods.
 */
package com.rensazo.camu;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class DummySurfaceView extends SurfaceView {
    public DummySurfaceView(Context context) {
        super(context);
    }

    public DummySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DummySurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Public overrides with empty bodies skip the default painting entirely.
     */
    public void draw(Canvas ignored) {
    }

    public void dispatchDraw(Canvas ignored) {
    }

    public void onDraw(Canvas ignored) {
    }

}
