/*
 * Shows a pattern's channels as a scrollable list of labelled rows, and outside note mode adds a
 * mixer strip to each row. In note mode, native code renders the step grid into an offscreen
 * bitmap, and a footer of beat numbers and the page buttons are drawn over it. init sizes the
 * bitmaps and passes the layout to the native prepare. onDraw calls init lazily whenever
 * measurementChanged is set, then draws.
 */
package com.norvavik.dalratix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.norvavik.dalratix.Log;

public class PatternSequencer extends Sequencer
{
    /**
     * Pattern index handed to the native prepare.
     */
    int mIndex = 0;
    Rect rect = new Rect();

    Bitmap mCanvas;

    Bitmap mButtonNormal;
    Bitmap mButtonPressed;

    /**
     * Shown for channels whose native name is empty.
     */
    String placeholder;

    Paint mPaint = new Paint();


    public PatternSequencer(Context context, int pid, int nameID)
    {
        super(context);
        mIndex = pid;
        placeholder = context.getString(nameID);
    }


    // ========================================================================
    private static native void prepare(int pattern, int chanWidth, int chanHeight, int stepWidth, int footerHeight);
    private static native String getChannelName(int channel);
    private static native boolean isChannelEnabled(int channel);
    private static native void render(Bitmap canvas, int stepOffset, int chanOffset);
    @Override
    public native int getStepCount();
    public native int getStepHilight();
    @Override
    public native int getChannelCount();
    @Override
    public native int getChannelVolume(int channel);
    @Override
    public native float getChannelPan(int channel);
    @Override
    public native int getChannelState(int channel);


    // ========================================================================
    @Override
    void init(int width, int height)
    {
        super.init(width, height);

        // The offscreen bitmap is reused unless the view size changed, but the button bitmaps are
        // always rebuilt from the current channel width and height.
        if (mCanvas != null) {
            if (mCanvas.getWidth() != width || mCanvas.getHeight() != height) {
                mCanvas.recycle();
                mCanvas = null;
            }
        }
        if (mCanvas == null)
            mCanvas = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        
        if (mButtonNormal != null)
            mButtonNormal.recycle();
        mButtonNormal = PaintManager.createButton(mChanWidth, mChanHeight, false);
        if (mButtonPressed != null)
            mButtonPressed.recycle();
        mButtonPressed = PaintManager.createButton(mChanWidth, mChanHeight, true);

        // Called last, so the native side gets the sizes as read after super.init.
        prepare(mIndex, mChanWidth, mChanHeight, mStepWidth, mFooterHeight);
    }
    

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        final int w = getWidth();
        final int h = getHeight();
        
        if (measurementChanged) {
            Log.d("-- onDraw: w: ", w, " h: ", h);
            init(w, h);
            measurementChanged = false;
        }

        // Stops before drawing when either size is zero, because the modulo operations below
        // divide by them.
        if (!initialized || mStepWidth == 0 || mChanHeight == 0)
            return;
        
        // Draw channel list
        int y = 0 - (mChanOffset % mChanHeight);
        int firstVisible = getFirstVisibleChannel();
        int lastVisible = getLastVisibleChannel();
        for (int i = firstVisible; i <= lastVisible; ++i)
        {
            final boolean selected = (i == mChanSel);
            rect.set(0, y, mChanWidth, y + mChanHeight);
            
            Bitmap b = selected ? mButtonPressed : mButtonNormal;
            canvas.drawBitmap(b, 0, y, null);
            
            String s = getChannelName(i);
            boolean muted = !isChannelEnabled(i);
            
            if (s.isEmpty())
                s = placeholder;
            
            paintManager.drawText(canvas, rect, s, selected, muted);
            
            if (getMode() != Mode.NOTE) {
                rect.set(mChanWidth, y, w, y + mChanHeight);
                drawChannelMixer(canvas, rect, i);
            }
            y += mChanHeight;
        }

        // Outside note mode the footer is a plain filled bar, and the method returns before the
        // step grid, the beat numbers and the page buttons.
        if (getMode() != Mode.NOTE) {
            y = h - mFooterHeight;
            rect.set(0, y, w, y + mFooterHeight);
            mPaint.setColor(Color.rgb(35, 35, 35));
            canvas.drawRect(rect, mPaint);
            return;
        }


        // Draw steps
        render(mCanvas, (int)(mOffset), mChanOffset);
        canvas.drawBitmap(mCanvas, 0, 0, null);

        // Draw footer
        canvas.save();
        y = h - mFooterHeight;
        rect.set(mChanWidth, y, w, y + mFooterHeight);
        canvas.clipRect(rect);
        {
            // getStepHilight must be nonzero because of the modulo. For example, highlight 4 and
            // mStepOffset 6 give step = (6 + 2) - 4 = 4, so numbering starts at 2. The loop draws
            // mStepsPerPage/highlight + 1 labels, each one beat wide.
            final int highlight = getStepHilight();
            int xx = mStepWidth - (int)(mOffset % mStepWidth);
            xx += (3 - mStepOffset%highlight)*mStepWidth;

            int step = (mStepOffset + (highlight - mStepOffset%highlight)) - highlight;
            int beatWidth = mStepWidth*highlight;

            rect.set(xx, y + mFooterHeight/6, xx + beatWidth, h - mFooterHeight/6);
            int number = step/highlight + 1;

            for (int i = 0; i <= mStepsPerPage/highlight; ++i) {
                String s = "" + number;
                paintManager.drawText(canvas, rect, s, true, false);
                rect.left += beatWidth;
                rect.right += beatWidth;
                number += 1;
            }
        }
        canvas.restore();
        
        // The four page buttons are drawn last, on top of the grid and footer.
        for (int i = 0; i < 4; ++i)
            drawPageButton(canvas, i);
    }
}
