/*
 * Draws a horizontal range bar on an ImageView and reports the selected range through
 * RangeChangeListener. Two pixel positions, leftX and rightX, lie between thumbPadding margins and
 * map linearly to progress values from 0 to maxValue. Touch moves only the left edge; the right
 * edge is set from code. A separate playhead bitmap can mark the current position. updateLayout
 * must run once the view has a size before the pixel positions mean anything, and setMaxValue must
 * come before the progress setters.
 */
package com.lanbetix.addaudiotovideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class AudioSliceSeekBar extends ImageView {


    public AudioSliceSeekBar(Context context) {
        super(context);
    }

    public AudioSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioSliceSeekBar(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updateLayout();
    }

    /**
     * Runs on window focus changes and when a bitmap is replaced. If the handle bitmap is taller
     * than the view, it enlarges the layout height, then centres the bitmaps and the track
     * vertically.
     */
    private void updateLayout() {
        if (thumbSliceBitmap.getHeight() > getHeight()) {
            getLayoutParams().height = thumbSliceBitmap.getHeight();
        }
        // recompute slice boundaries
        sliceY = getHeight() / 2 - thumbSliceBitmap.getHeight() / 2;
        playheadY = getHeight() / 2 - thumbCurrentBitmap.getHeight() / 2;

        sliceHalfWidth = thumbSliceBitmap.getWidth() / 2;
        playheadHalfWidth = thumbCurrentBitmap.getWidth() / 2;
        // The edges are placed at the margins only while one of them is still 0, so later focus
        // changes keep the user's selection.
        if (leftX == 0 || rightX == 0) {
            leftX = thumbPadding;
            rightX = getWidth() - thumbPadding;
        }

        // progressHeight is half the track thickness; with the default 2 and a 40 px view, the
        // track spans y 18 to 22.
        progressTop = getHeight() / 2 - progressHeight;
        progressBottom = getHeight() / 2 + progressHeight;
        invalidate();
    }

    private Paint progressPaint = new Paint();
    Paint bitmapPaint = new Paint();

    private int progressColor = getResources().getColor(R.color.appcolor);
    private int progressHeight = 2;
    private int progressTop;
    private int progressBottom;
    /**
     * The minimum gap, in progress units, enforced only by setLeftProgress and setRightProgress;
     * touch does not check it.
     */
    private int progressMinDiff = 15;

    private int secondaryColor = getResources().getColor(R.color.seekbargray);

    private Bitmap thumbCurrentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seekbar_thumb);
    private int playheadX, playheadY;
    private int playheadHalfWidth;
    private boolean playheadVisible;

    Bitmap thumbSliceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cutter);
    int sliceY;
    int leftX, rightX;
    int sliceHalfWidth;
    int selectedThumb;
    private int leftProgress;
    private int rightProgress;
    boolean sliceBlocked;

    private int maxValue = 100;
    private int thumbPadding = getResources().getDimensionPixelOffset(
            R.dimen.default_margin);

    private RangeChangeListener seekListener;

    public void setSeekBarChangeListener(
            RangeChangeListener seekListener) {
        this.seekListener = seekListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The parts outside the selection use progressColor and the selected part uses
        // secondaryColor.
        progressPaint.setColor(progressColor);
        canvas.drawRect(new Rect(thumbPadding, progressTop, leftX,
                progressBottom), progressPaint);
        canvas.drawRect(new Rect(rightX, progressTop, getWidth()
                - thumbPadding, progressBottom), progressPaint);

        progressPaint.setColor(secondaryColor);
        canvas.drawRect(
                new Rect(leftX, progressTop, rightX, progressBottom),
                progressPaint);
        // Only the left handle is drawn, and it is hidden while the slice is blocked.
        if (!sliceBlocked) {
            canvas.drawBitmap(thumbSliceBitmap, leftX - sliceHalfWidth,
                    sliceY, bitmapPaint);
        }
        if (playheadVisible) {
            canvas.drawBitmap(thumbCurrentBitmap, playheadX
                    - playheadHalfWidth, playheadY, bitmapPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A blocked bar still consumes the touch, so no other view receives it.
        if (sliceBlocked) {
            return true;
        }
        int pos = (int) event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // In this class selectedThumb is only ever 0 or 1, and both make ACTION_MOVE set
                // leftX, never past rightX. rightX changes only through setRightProgress or layout.
                if ((pos >= leftX - sliceHalfWidth)
                        && (pos <= leftX + sliceHalfWidth)
                        || pos < (leftX - sliceHalfWidth)) {
                    selectedThumb = 1;
                } else if ((pos >= rightX - sliceHalfWidth)
                        && (pos <= rightX + sliceHalfWidth)
                        || pos > (rightX + sliceHalfWidth)) {
                    selectedThumb = 0;
                } else if ((pos - leftX + sliceHalfWidth) >= (rightX
                        - sliceHalfWidth - pos)
                        && (pos - leftX + sliceHalfWidth) > (rightX
                        - sliceHalfWidth - pos)) {
                    selectedThumb = 0;
                } else {
                    selectedThumb = 1;
                }
                break;
            // Every action, including down and up, falls through to clampAndNotify, so the
            // listener also fires on a plain tap.
            case MotionEvent.ACTION_UP:
                selectedThumb = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the left thumb to within sliceHalfWidth of rightX switches to mode 0,
                // which caps leftX at rightX; for example, with rightX 600 and sliceHalfWidth 20,
                // a move to 590 sets leftX to min(590, 600) = 590.
                if ((pos <= leftX + sliceHalfWidth)
                        && selectedThumb == 2 || pos >= rightX
                        - sliceHalfWidth
                        && selectedThumb == 1) {
                    selectedThumb = 0;
                }
                if (selectedThumb == 1) {
                    leftX = pos;
                } else if (selectedThumb == 2) {
                    rightX = pos;
                } else {
                    leftX = Math.min(pos, rightX);
                }
                break;
        }
        clampAndNotify();
        return true;
    }

    /**
     * Keeps both edges within the padded track, then converts them to progress and notifies.
     */
    private void clampAndNotify() {
        if (leftX < thumbPadding) {
            leftX = thumbPadding;
        }
        if (rightX < thumbPadding) {
            rightX = thumbPadding;
        }

        if (leftX > getWidth() - thumbPadding) {
            leftX = (getWidth() - thumbPadding);
        }
        if (rightX > getWidth() - thumbPadding) {
            rightX = (getWidth() - thumbPadding);
        }
        invalidate();
        // leftProgress and rightProgress are recomputed only here and only when a listener is set,
        // so without one the getters return stale values.
        if (seekListener != null) {
            computeProgress();
            seekListener.onRangeChanged(leftProgress, rightProgress);
        }
    }

    private void computeProgress() {
        // Uses integer math in long, so a long track on a wide bar does not overflow. With
        // maxValue 180000, width 1000 and padding 20, there are 960 usable px, and leftX 500 maps
        // to 180000*480/960 = 90000.
        leftProgress = (int) ((long) maxValue * (leftX - thumbPadding)
                / (getWidth() - 2 * thumbPadding));
        rightProgress = (int) ((long) maxValue * (rightX - thumbPadding)
                / (getWidth() - 2 * thumbPadding));
    }

    /**
     * Inverse of computeProgress in double math; with maxValue 180000, width 1000 and padding 20,
     * progress 90000 maps to 960 / 180000 × 90000 + 20 = 500.
     */
    private int progressToX(int progress) {
        return (int) (((double) (getWidth() - 2 * thumbPadding))
                / maxValue * progress)
                + thumbPadding;
    }

    /**
     * The edge moves only if the new left value is more than progressMinDiff below the last
     * computed right value; either way the edges are clamped and the listener notified.
     */
    public void setLeftProgress(int leftProgress) {
        if (leftProgress < rightProgress - progressMinDiff) {
            leftX = progressToX(leftProgress);
        }
        clampAndNotify();
    }

    public void setRightProgress(int rightProgress) {
        if (rightProgress > leftProgress + progressMinDiff) {
            rightX = progressToX(rightProgress);
        }
        clampAndNotify();
    }

    /**
     * No pixel position is recomputed here, so callers set both progress values afterwards.
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setProgressMinDiff(int progressMinDiff) {
        this.progressMinDiff = progressMinDiff;
    }

    public void setProgressHeight(int progressHeight) {
        // Stored as a half height, because the track is drawn from the centre plus and minus this
        // value; progressTop and progressBottom change only at the next updateLayout.
        this.progressHeight = progressHeight / 2;
        invalidate();
    }

    public int getSelectedThumb() {
        return selectedThumb;
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        invalidate();
    }

    public void setSecondaryProgressColor(int progressColor) {
        this.secondaryColor = progressColor;
        invalidate();
    }

    public int getLeftProgress() {
        return leftProgress;
    }

    public int getRightProgress() {
        return rightProgress;
    }

    public void setThumbSlice(Bitmap bitmap) {
        this.thumbSliceBitmap = bitmap;
        updateLayout();
    }

    public void setThumbCurrentVideoPosition(Bitmap bitmap) {
        this.thumbCurrentBitmap = bitmap;
        updateLayout();
    }

    /**
     * The position is in progress units; the activity passes milliseconds.
     */
    public void showPlayhead(int playheadPosition) {
        playheadVisible = true;
        playheadX = progressToX(playheadPosition);
        invalidate();
    }

    public void hidePlayhead() {
        playheadVisible = false;
        invalidate();
    }

    /**
     * leftX and rightX are not recomputed, so the new padding takes effect on edges at the next
     * clampAndNotify or layout update.
     */
    public void setThumbPadding(int thumbPadding) {
        this.thumbPadding = thumbPadding;
        invalidate();
    }

    public void setSliceBlocked(boolean sliceBlocked) {
        this.sliceBlocked = sliceBlocked;
        invalidate();
    }


    public interface RangeChangeListener {
        public void onRangeChanged(int leftProgress, int rightProgress);
    }
}
