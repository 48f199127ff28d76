/*
 * Shows one channel of a pattern as a piano roll. Rows are notes with key names down the left,
 * native code renders the step grid into an offscreen bitmap, and a footer numbers the beats. init
 * sizes the bitmap and takes the starting vertical scroll from the native prepare. The touch
 * handlers scroll, fling, report a row click, or map a tap to a note and step for the listener.
 * Volume, state and pan are zero for every row.
 */
package com.norvavik.dalratix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.norvavik.dalratix.Log;

// Handles interaction with native step sequencer class
public class PitchSequencer extends Sequencer
{
    /**
     * Monospace style for the key names; the footer numbers still use the shared PaintManager.
     */
    Paint mTextPaint = new Paint();
    Rect rect = new Rect();

    Bitmap mCanvas;

    int mPattern;
    int mChannel;


    public PitchSequencer(Context context, int pid, int cid)
    {
        super(context);
        
        mPattern = pid;
        mChannel = cid;

        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(Color.parseColor("#412111"));
        mTextPaint.setTypeface(Typeface.MONOSPACE);
    }


    // ========================================================================
    private native int prepare(int pattern, int channel, int chanWidth, int chanHeight, int stepWidth, int footerHeight);
    public native int getNotesPerPage();
    public native int getStepHilight();
    @Override
    public native int getStepCount();
    private native void render(Bitmap canvas, int stepOffset, int chanOffset);


    // ========================================================================
    @Override
    int getChannelCount()
    {
        return 60;
    }


    @Override
    int getChannelVolume(int channel)
    {
        return 0;
    }


    @Override
    int getChannelState(int channel)
    {
        return 0;
    }


    @Override
    float getChannelPan(int channel)
    {
        return 0;
    }


    // ========================================================================
    @Override
    void init(int width, int height)
    {
        super.init(width, height);
        
        if (mCanvas != null) {
            if (mCanvas.getWidth() != width || mCanvas.getHeight() != height) {
                mCanvas.recycle();
                mCanvas = null;
            }
        }
        if (mCanvas == null)
            mCanvas = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        
        // The native prepare returns the starting channel offset, which replaces any earlier
        // scroll.
        mChanOffset = prepare(mPattern, mChannel, mChanWidth, mChanHeight, mStepWidth, mFooterHeight);
    }
    

    /**
     * Uses the same sizing and baseline arithmetic as PaintManager.drawText, but with no clip and
     * no empty-name case; white is used for black keys.
     */
    public void drawText(Canvas canvas, Rect rect, String name, boolean white)
    {
        Paint p = new Paint(mTextPaint);
        
        Rect currentBounds = new Rect();
        String reference = "abc";
        p.getTextBounds(reference, 0, reference.length(), currentBounds);

        float currentSize = p.getTextSize();
        float factor = 0.45f * rect.height()/currentBounds.height();
        p.setTextSize(currentSize*factor);
        p.getTextBounds(name, 0, name.length(), currentBounds);
        
        float leftover = rect.height() - currentBounds.height();
            
        int xx, yy;
        xx = rect.left + 4;
        yy = rect.top + (int)leftover/2 + (int)(3.75*currentBounds.height()/4.0);
        
        if (white)
            p.setColor(Color.WHITE);
        
        canvas.drawText(name, xx, yy, p);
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

        if (!initialized || mStepWidth == 0 || mChanHeight == 0)
            return;

        // Draw steps
        render(mCanvas, (int)(mOffset), mChanOffset);
        canvas.drawBitmap(mCanvas, 0, 0, null);

        // Draw keys
        canvas.save();
        rect.set(0, 0, mChanWidth, h - mFooterHeight);
        canvas.clipRect(rect);
        {
            // Counts rows upward from the footer top plus the scroll remainder. With h 500, footer
            // 50, 40-pixel rows and offset 100, y = 470, and 470/40 = 11 with remainder 30, so 12
            // keys are drawn.
            int y = h - mFooterHeight + mChanOffset%mChanHeight;
            int keysVisible = y/mChanHeight;
            int lastKey = (y%mChanHeight == 0) ? 0 : 1;
            keysVisible += lastKey;

            for (int n = 0; n < keysVisible; ++n) {
                // y is decremented before the rect is set, so the first key spans 430 to 469 and
                // is cut off by the clip at 450. Each rect stops one pixel short, which leaves a
                // gap between keys.
                rect.set(0, y -= mChanHeight, mChanWidth, y + mChanHeight - 1);

                // Key numbers rise from the bottom row upward: offset 100 with 40-pixel rows gives
                // a bottom key of 36 + 0 + 2 = 38.
                int key = 36 + n + (mChanOffset/mChanHeight);
                String name = getNoteName(key);
                drawText(canvas, rect, name, isKeyBlack(key));
            }
        }
        canvas.restore();

        // Draw footer
        canvas.save();
        int y = h - mFooterHeight;
        rect.set(mChanWidth, y, w, y + mFooterHeight);
        canvas.clipRect(rect);
        {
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
    }


    // ========================================================================
    @Override
    void onTouchMove(int x, int y) {
        // While a row is selected, horizontal motion is ignored and only vertical scrolling
        // applies.
        final boolean motionSelect = (mChanSel != -1);
        int dx = 0;

        if (!motionSelect)
            dx = mPos.x - x;
        int dy = mPos.y - y;

        mPos.x = x;
        mPos.y = y;
        mDragged = true;
        mScrolled.x += Math.abs(dx);
        mScrolled.y += Math.abs(dy);

        // The deltas are previous position minus current, and the vertical one is negated; the
        // view redraws only when normalizeOffset returns true.
        if (normalizeOffset(dx, -dy))
            invalidate();
    }


    @Override
    void onTouchUp(int x, int y) {
        final boolean motionSelect = (mChanSel != -1);

        // Releasing a selected row after less vertical travel than mTouchSlop is reported as
        // onChannelClick.
        if (motionSelect && mScrolled.y < mTouchSlop) {
            if (mListener != null)
                mListener.onChannelClick(mChanSel);
            mDragged = false;
            mChanSel = -1;
            thumbSelected = -1;
            invalidate();

        } else if ((mScrolled.x > mTouchSlop || mScrolled.y > mTouchSlop) && !motionSelect) {
            // A fling starts only when the summed absolute velocities exceed mMinimumVelocity, and
            // it uses the negated velocities.
            if (mDragged && mVelocityTracker != null) {
                final int initialXVelocity = (int) mVelocityTracker.getXVelocity();
                final int initialYVelocity = (int) mVelocityTracker.getYVelocity();
                if ((Math.abs(initialXVelocity) +
                        Math.abs(initialYVelocity)) > mMinimumVelocity) {
                    fling(-initialXVelocity, -initialYVelocity);
                }
            }

            mChanSel = -1;
            mDragged = false;
            invalidate();

        } else {
            if (x > mChanWidth) {
                final int step = getStep(x);
                final int channel = getChannel(y);
                if (channel != -1 && mListener != null) {
                    // The expression (yy+mChanHeight)/mChanHeight - 1 rounds down for yy as low as
                    // -mChanHeight, whereas plain division would truncate -10/40 to 0. Example:
                    // 40-pixel rows, offset 100, y 75, 12 notes per page gives offset 2, yy 55,
                    // index 1, note 36+12+1-1 = 48; lower rows give lower notes.
                    int offset = mChanOffset/mChanHeight;
                    int yy = y - (mChanOffset%mChanHeight);
                    int index = (yy+mChanHeight)/mChanHeight - 1;
                    int note = 36 + getNotesPerPage() + (offset - index) - 1;
                    mListener.onStepClicked(note, step);
                    Log.d("-- note: ", getNoteName(note), " step: ", step, " offset: ", offset);
                    mDragged = false;
                    // Returns early, skipping the footer check, the selection reset and the redraw
                    // below.
                    return;
                }
            }
            
            if (y > mFooterBegin) {
                onFooterTouch(x, y);
            }
            mDragged = false;
            mChanSel = -1;
            invalidate();
        }
    }


    // ========================================================================
    static final String mNoteName[] = new String[] {
        "C-", "C#", "D-", "D#", "E-", "F-", "F#", "G-", "G#", "A-", "A#", "B-"
    };
    
    
    /**
     * Appends the octave: key 49 gives "C#" plus 49/12 = 4, so "C#4". A negative key would produce
     * a negative index.
     */
    public String getNoteName(int key) {
        return mNoteName[key%12] + (key/12);
    }
    
    
    public boolean isKeyBlack(int key) {
        // The entries are 1 exactly where mNoteName holds a sharp name.
        int []isBlack = new int[] { 0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0 };
        return isBlack[key%12] == 1;
    }
}
