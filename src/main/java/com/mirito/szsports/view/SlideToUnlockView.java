/*
 * Draws a rounded track with the content-description hint centred and a square thumb, as tall as
 * the view, at x = offset. Touch handling is a small state machine on touchX. A press on the thumb
 * grabs it, moves drag it within 0..maxOffset and report progress, and release either completes at
 * the right end or snaps back. After completion the thumb stays at the end until the owner calls
 * reset.
 */
package com.mirito.szsports.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 滑动解锁控件：按住左端的滑块拖到右端即完成，中途松手滑块回到左端。提示文字取自
 * contentDescription。
 */
public class SlideToUnlockView extends View {

    public interface SlideListener {
        /** 0 到 100 */
        void onSlideProgress(int progress);

        void onSlideComplete();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private SlideListener listener;
    private float offset = 0; //滑块已滑过的距离
    private float touchX = -1; //按下点相对滑块左缘的位置，-1 表示未按住滑块

    public SlideToUnlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnSlideListener(SlideListener listener) {
        this.listener = listener;
    }

    public void reset() {
        offset = 0;
        touchX = -1;
        invalidate();
    }

    /**
     * The thumb is a square with sides equal to getHeight, so it travels width minus height. For
     * example, a 600 × 100 view gives 500, and a view no wider than it is tall cannot slide.
     */
    private float maxOffset() {
        return getWidth() - getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a press inside the thumb's current bounds starts a drag. Returning false on
                // ACTION_DOWN means this view gets no further events of that gesture.
                if (maxOffset() <= 0 || event.getX() < offset || event.getX() > offset + getHeight()) {
                    return false;
                }
                // Storing the grab point inside the thumb keeps the thumb from jumping to the
                // finger.
                touchX = event.getX() - offset;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchX < 0) return false;
                // The thumb follows the finger minus the grab point, clamped to 0..maxOffset. With
                // a travel of 500, an offset of 250 reports 250 × 100 / 500 = 50.
                offset = Math.max(0, Math.min(maxOffset(), event.getX() - touchX));
                if (listener != null) {
                    listener.onSlideProgress((int) (offset * 100 / maxOffset()));
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchX < 0) return false;
                // Completion needs an UP at the far end; a CANCEL, or an UP anywhere short of the
                // end, resets the thumb to the left.
                if (offset >= maxOffset() && event.getAction() == MotionEvent.ACTION_UP) {
                    // touchX is cleared but offset is kept, so the thumb rests at the end and
                    // further touches are ignored until reset.
                    touchX = -1;
                    if (listener != null) {
                        listener.onSlideComplete();
                    }
                } else {
                    reset();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        paint.setColor(0xFFE0E0E0);
        rect.set(0, 0, getWidth(), height);
        canvas.drawRoundRect(rect, height / 2, height / 2, paint);
        if (getContentDescription() != null) {
            paint.setColor(0xFF616161);
            // The hint text is a third of the height, drawn with its baseline at 60% of the
            // height.
            paint.setTextSize(height / 3);
            canvas.drawText(getContentDescription().toString(), getWidth() / 2f, height * 0.6f, paint);
        }
        paint.setColor(0xFFF57C00);
        rect.set(offset, 0, offset + height, height);
        canvas.drawRoundRect(rect, height / 2, height / 2, paint);
    }
}
