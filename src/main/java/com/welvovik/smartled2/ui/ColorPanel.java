/*
 * Shows a color wheel with a draggable picker bitmap and turns each touch position into an RGB
 * color. A touch sets the picker's center, clamped to a circle that keeps the bitmap inside the
 * view, and onDraw redraws the bitmap there. The hue comes from the angle around the view center,
 * measured clockwise from straight up, and distance from the center blends the color toward white.
 * The result is stored for the getters and sent to the listener, but only while a listener is set.
 */
package com.welvovik.smartled2.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.welvovik.smartled2.R;

public class ColorPanel extends ImageView {

    private final String tag = "ColorPanel";

    /**
     * The color starts as white and changes only when a touch is processed with a listener
     * registered.
     */
    private int mRed = 255;
    private int mGreen = 255;
    private int mBlue = 255;

    /**
     * The picker bitmap's size, and the position of its center in view coordinates.
     */
    private int mPickerW;
    private int mPickerH;
    private int mPickerX;
    private int mPickerY;

    private int mFullW;
    private int mFullH;

    private Bitmap mBitmap;
    private Paint mPaint;

    /**
     * Reference point for the 5-pixel movement threshold in onTouchEvent.
     */
    private int oldX;
    private int oldY;

    private OnColorPickListener mOnColorPickListener;

    /**
     * onColorPick fires for every processed touch event. onColorPickFinish fires only when that
     * event is ACTION_UP.
     */
    public interface OnColorPickListener {
        /**
         * 当选取了某种颜色时的回调，很多次
         *
         * @param r red
         * @param g green
         * @param b blue
         */
        abstract void onColorPick(int r, int g, int b);

        /**
         * 结束拾取的颜色，只有一次
         */
        abstract void onColorPickFinish();
    }

    public ColorPanel(Context context) {
        super(context);
        init();
    }

    public ColorPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The bitmap's size sets both the drawing offset in onDraw and the wheel radius limit in
        // onTouchEvent.
        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.main_color_picker);
        mPickerW = mBitmap.getWidth();
        mPickerH = mBitmap.getHeight();
        mPaint = new Paint();
    }

    public void setOnColorPickListener(OnColorPickListener l) {
        mOnColorPickListener = l;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        mFullW = this.getWidth();
        mFullH = this.getHeight();

        // The picker is centered only while it is still at (0,0), so a later layout keeps a
        // position the user already chose.
        if(mFullW > 0 && mFullH > 0 && mPickerX == 0 && mPickerY == 0){
            mPickerX = mFullW / 2;
            mPickerY = mFullH / 2;
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mFullW > 0 && mFullH > 0) {
            // Subtracts half the bitmap size so the picker's center, not its top-left corner,
            // lands on (mPickerX, mPickerY).
            canvas.drawBitmap(mBitmap, mPickerX - mPickerW / 2, mPickerY - mPickerH / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;

        int x = (int) event.getX();
        int y = (int) event.getY();

        // A touch within 5 px of (oldX, oldY) on both axes is ignored and returns false, so the
        // event is not consumed.
        if (Math.abs(x - oldX) >= 5 || Math.abs(y - oldY) >= 5) {
            // This is the largest offset from the center that keeps the bitmap inside the view
            // width. For example, a 400 px view and a 40 px picker give maxR 180.
            int maxR = (mFullW - mPickerW) / 2;
            double dcX = x - mFullW / 2;
            double dcY = y - mFullH / 2;
            double r = Math.sqrt(dcX * dcX + dcY * dcY);

            // keep the picker inside the color wheel
            if (r > maxR) {
                dcX *= maxR / r;
                dcY *= maxR / r;
                // Moves x and y onto the scaled offset, rounded to whole pixels. The offset and
                // radius are then recomputed from those integers, so r ends up at about maxR.
                x += Math.round(dcX - (x - mFullW / 2));
                y += Math.round(dcY - (y - mFullH / 2));
                dcX = x - mFullW / 2;
                dcY = y - mFullH / 2;
                r = Math.sqrt(dcX * dcX + dcY * dcY);
            }

            mPickerX = x;
            mPickerY = y;

            this.invalidate();

            if(mOnColorPickListener != null) {
                double angle = this.getAngle(dcX, dcY);
                int r1, g1, b1;

                r1 = 0;
                g1 = 0;
                b1 = 0;

                // Picks the channel that is fully on for each third of the circle: red for
                // 300–60°, green for 60–180°, blue for 180–300°.
                if(angle<60.0 || angle>=300.0)
                {
                    r1 = 0xff;
                }
                else if(angle<180.0)
                {
                    g1 = 0xff;
                }
                else
                {
                    b1 = 0xff;
                }

                double d = 0.0;
                if(angle<120.0)
                {
                    d = 60.0;
                }
                else if(angle<240.0)
                {
                    d = 180.0;
                }
                else
                {
                    d = 300.0;
                }
                // A second channel ramps linearly from 255 at the sector center d down toward 0.
                // At 30°, d is 60 and b = 255 − 30·255/60 = 128, which gives (255, 128, 0).
                int b = 0xff-(((int)Math.abs(angle-d))*0xff/60);

                if(angle<60.0 || ((angle>=180.0)&&(angle<240.0)))
                {
                    g1 = b;
                }
                else if(((angle>=60.0) && (angle<120.0)) || ((angle>=240.0)&&(angle<300.0)))
                {
                    r1 = b;
                }
                else
                {
                    b1 = b;
                }

                // blend towards white as the picker approaches the center
                r1 += ((0xff-r1)*(maxR-r)/maxR);
                // At the rim, where r equals maxR, channels are unchanged. At the center, where r
                // is 0, all become 255. At half radius, a 0 channel becomes 127 because the
                // compound assignment truncates the double result.
                g1 += ((0xff-g1)*(maxR-r)/maxR);
                b1 += ((0xff-b1)*(maxR-r)/maxR);

                mRed = r1;
                mGreen = g1;
                mBlue = b1;

                Log.d(tag, "r=" + r1 + "    g=" + g1 + "    b=" + b1);

                mOnColorPickListener.onColorPick(r1, g1, b1);

                // The finish callback depends on the ACTION_UP event itself passing the movement
                // threshold.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    mOnColorPickListener.onColorPickFinish();
                }
            }

            ret = true;
        }
        return ret;
    }

    /**
     * Converts atan's half-circle result to 0–360° by adding 180 when x is negative. The extra 90
     * makes up 0°, right 90°, down 180° and left 270°, with y growing downward as on screen.
     */
    private double getAngle(double x, double y) {
        double ret = 0.0;
        ret = (Math.atan(y / x) / 3.1416 * 180);
        if (x < 0.0) {
            ret = ret + 180;
        }
        return ret + 90;
    }

    /**
     * Returns the channels of the last color computed, or 255 before any.
     */
    public int getRed()
    {
        return mRed;
    }

    public int getGreen()
    {
        return mGreen;
    }

    public int getBlue()
    {
        return mBlue;
    }

}
