/*
 * Layers the right handle's bitmap and its touch selection on top of AudioSliceSeekBar's own
 * drawing and touch handling.
 */
package com.lanbetix.addaudiotovideo;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The video's range bar: AudioSliceSeekBar with both handles drawn and movable. A touch that the
 * base class gives to neither handle (selectedThumb 0) is nearer the right one and selects it as
 * thumb 2, which drags the right edge.
 */
public class VideoSliceSeekBarH extends AudioSliceSeekBar {

    public VideoSliceSeekBarH(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With sliceBlocked set, only what the base class draws appears, and no handle is picked
        // below.
        if (!sliceBlocked) {
            // Centred on rightX: the bitmap's left edge sits half its width to the left.
            canvas.drawBitmap(thumbSliceBitmap, rightX - sliceHalfWidth,
                    sliceY, bitmapPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs first so the base class decides selectedThumb; only a DOWN that it left unassigned
        // is changed below.
        super.onTouchEvent(event);
        if (!sliceBlocked && event.getAction() == MotionEvent.ACTION_DOWN
                && selectedThumb == 0) {
            selectedThumb = 2;
        }
        // The event is always consumed, so the MOVE and UP that follow also reach this view.
        return true;
    }
}
