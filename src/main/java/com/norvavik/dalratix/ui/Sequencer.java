package com.norvavik.dalratix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.norvavik.dalratix.Log;

/**
 *  The grid where elements are placed in order to be visualized.
 */

public abstract class Sequencer extends View {

    /**
     * Interface to be notified of events like cursor change, etc.
     */
    public interface Listener {
        /**
         * Called when users clicks the sequencer cell.
         * @param channel Channel the cell was pressed on
         * @param step Step the cell was pressed in
         * @return Assigned value
         */
        int onStepClicked(int channel, int step);
        /**
         * Called when users clicks the channel name.
         * @param channel Channel the name was pressed on
         */
        void onChannelClick(int channel);
        /**
         * Called when users clicks the channel name long.
         * @param channel Channel the name was long pressed on
         */
        void onChannelMenu(int channel);
        /**
         * Called when the footer was touched to move the cursor.
         * @param step Step under the touch point
         */
        void onCursorChanged(int step);
        /**
         * Sent automatically on a channel's mute button pressed.
         * @param channel Channel which Mute was pressed on
         */
        void onChannelMute(int channel);
        /**
         * Sent automatically on a channel's solo button pressed.
         * @param channel Channel which Solo was pressed on
         */
        void onChannelSolo(int channel);
        /**
         * Sent automatically on a channel's volume thumb dragged.
         * @param channel Channel which volume was changed on
         * @param volume Value of the channel's thumb position
         */
        void onChannelVolume(int channel, int volume);
        /**
         * Sent automatically on a channel's panning thumb dragged.
         * @param channel Channel which panning was changed on
         * @param pan Value of the channel's thumb position
         */
        void onChannelPan(int channel, float pan);
        /**
         * Sent automatically on Page Begin button pressed.
         */
        void onPageBegin();
        /**
         * Sent automatically on Page Previous button pressed.
         */
        void onPagePrev();
        /**
         * Sent automatically on Page Next button pressed.
         */
        void onPageNext();
        /**
         * Sent automatically on Page End button pressed.
         */
        void onPageEnd();
    }

    public enum Mode {
        NOTE,
        VOLUME,
        PANNING
    }

    protected VelocityTracker mVelocityTracker = null;
    private Scroller mScroller;
    protected int mTouchSlop;
    private int mMaximumVelocity;
    protected int mMinimumVelocity;

    PaintManager paintManager = PaintManager.instance();
    boolean measurementChanged = true;
    boolean initialized = false;
    Mode mMode = Mode.NOTE;

    int mChanOffset = 0;
    int mChansPerPage = 8;
    int mStepsPerPage = 16;
    int mChanHeight;
    int mStepWidth;
    int mStepOffset = 0;
    int mStepSelected = -1;
    int mChanWidth;
    int mFooterHeight;
    int mFooterBegin;
    int buttonWidth;
    long mOffset = 0;

    Listener mListener;
    Point mPos = new Point();
    boolean mDragged = false;
    int mChanSel = -1;

    float valueMin = 0;
    float valueMax = 100;

    Bitmap buttonNormal;
    Bitmap buttonPressed;
    Bitmap buttonPage;
    Rect buttonRect;
    int thumbSelected = -1;

    float padding;
    Bitmap thumbImage;
    Bitmap thumbPressedImage;
    float thumbWidth;
    float thumbHalfWidth;
    float thumbHalfHeight;

    Point mScrolled = new Point();
    Paint paint = new Paint();

    abstract int getChannelCount();
    abstract int getStepCount();
    abstract int getChannelVolume(int chan);
    abstract float getChannelPan(int chan);
    abstract int getChannelState(int chan);

    public Sequencer(Context context) {
        super(context);
        construct(context);
    }

    private void construct(Context context) {
        startLongTouch();
        mScroller = new Scroller(context);
        setFocusable(true);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    void init(int w, int h) {
        // Before layout the size is zero. Returning here keeps initialized false, so touches are
        // ignored until a real size arrives.
        if (w==0 || h==0) {
            return;
        }
        paintManager.attach(this);
        mFooterHeight = (int)(h/11.75f);
        mChanHeight = (h-mFooterHeight)/ mChansPerPage;
        mChanWidth = w/5;
        mStepWidth = (w-mChanWidth)/ mStepsPerPage;
        // Recomputing from the rounded step width gives the division remainder to the name column,
        // so the grid ends exactly at the right edge. With w=1010, chanWidth starts at 202,
        // stepWidth is 808/16=50, and chanWidth becomes 1010-800=210.
        mChanWidth = w-mStepsPerPage*mStepWidth;
        // The footer likewise takes whatever the rows leave over, so mFooterBegin equals
        // mChansPerPage*mChanHeight. With h=600 the footer starts at 51, rows are 549/8=68, and
        // the footer becomes 600-544=56.
        mFooterHeight = h-mChanHeight* mChansPerPage;
        mFooterBegin = h-mFooterHeight;
        buttonPage = PaintManager.createButton(mStepWidth, mFooterHeight, false);
        Log.d("-- mChanHeight: ",mChanHeight," mFooterHeight: ", mFooterHeight);
        // these buttons depend on channel height
        buttonWidth = mChanWidth/3;
        // The button column is the right-most mChanWidth pixels, split into three slots of
        // buttonWidth.
        int left = w-mChanWidth;
        int right = left+buttonWidth;
        buttonRect = new Rect(left, 0, right, mChanHeight);
        buttonRect.inset(1, mChanHeight/12);
        // buttons themselves
        int width = buttonRect.width();
        int height = buttonRect.height();
        // init can run again after a size change, so old bitmaps are recycled before they are
        // replaced.
        if (buttonNormal!=null) buttonNormal.recycle();
        buttonNormal = paintManager.createMixerButton(width, height, false);
        if (buttonPressed!=null) buttonPressed.recycle();
        buttonPressed = paintManager.createMixerButton(width, height, true);
        // volume slider thumb buttons depend on channel width
        width = mStepWidth*2;
        height = buttonRect.height();
        if (thumbImage!=null) thumbImage.recycle();
        thumbImage = paintManager.createThumbButton(width, height, false);
        if (thumbPressedImage!=null) thumbPressedImage.recycle();
        thumbPressedImage = paintManager.createThumbButton(width, height, true);
        thumbWidth = thumbImage.getWidth();
        thumbHalfWidth = thumbWidth*0.5f;
        thumbHalfHeight = thumbImage.getHeight()*0.5f;

        // Half a thumb plus a tenth of a step is kept clear at each end, so the thumb stays inside
        // the bar at both extremes.
        padding = thumbHalfWidth + mStepWidth/10;

        initialized = true;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setMixerMode(boolean flag) {
        // Passing false returns to NOTE even from panning mode, and the range is reset to 0..100.
        mMode = (flag)? Mode.VOLUME : Mode.NOTE;
        valueMin = 0;
        valueMax = 100;
        invalidate();
    }

    public boolean getMixerMode() {
        return mMode==Mode.VOLUME;
    }

    /**
     * Turns on/off the panning edit mode.
     * @param flag On/Off
     */
    public void setPanningMode(boolean flag) {
        mMode = (flag)? Mode.PANNING : Mode.NOTE;
        valueMin = 0;
        // Pan values span 0..1, with 0.5 as the center.
        valueMax = 1;
        invalidate();
    }

    public boolean getPanningMode() {
        return mMode==Mode.PANNING;
    }

    public Mode getMode() { return mMode; }

    void setStepSelected(int step) {
        mStepSelected = step;
    }

    /**
     * Return the index of a channel under a list cell in the sequencer,
     * or -1 if no channel.
     * @param y Y-axis position
     * @return Channel number
     */
    int getChannel(int y) {
        int offset = mChanOffset/ mChanHeight;
        // mChanOffset is in pixels, so the hidden part of the top row is added back before
        // dividing. With mChanHeight=68, mChanOffset=100 and y=50, offset is 1 and (50+32)/68=1,
        // giving channel 2.
        int num = offset+(y+mChanOffset% mChanHeight)/ mChanHeight;
        if (num>=getChannelCount() || y>=mFooterBegin) {
            num = -1;
        }
        return num;
    }

    /**
     * Return the index of a step under a list cell in the sequencer.
     * @param x X-axis position
     * @return Step number
     */
    int getStep(int x) {
        x -= mChanWidth;
        int px = (int)(mOffset%mStepWidth);
        // A partial scroll of more than half a step counts as a whole step. The result is not
        // clamped to getStepCount().
        if (px>mStepWidth/2) px = mStepWidth;
        int step = mStepOffset+(x+px)/ mStepWidth;
        return step;
    }

    public int getFirstVisibleChannel() {
        return mChanOffset/ mChanHeight;
    }


    public int getLastVisibleChannel() {
        int start = getFirstVisibleChannel() + 1;
        // This counts one row more than a page holds, which covers a partly visible row. With the
        // first visible row at 2, 8 per page and 20 channels, the result is 10.
        return Math.min(start + mChansPerPage, getChannelCount()) - 1;
    }

    public int getFirstVisibleStep() {
        return mStepOffset;
    }

    public int getStepsPerPage() {
        return mStepsPerPage;
    }

    public void scrollToStep(int step) {
        mStepOffset = step;
        // The step is neither clamped nor redrawn here.
        mOffset = step*mStepWidth;
    }

    public Rect getSelectedChannelRect() {
        int chan = mChanSel-getFirstVisibleChannel();
        // The rect starts half a row below the top of the selected row, counted from the first
        // visible row.
        int y = chan*mChanHeight+mChanHeight/2;
        int x = 0;
        Rect rect = new Rect(x, y, x+mChanWidth, y+mChanHeight);
        return rect;
    }

    /** Measures view and its content to determine the measured width and the
    * measured height.
    * @param widthMeasureSpec horizontal space requirements as imposed by the parent
    * @param heightMeasureSpec vertical space requirements as imposed by the parent
    */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // invalidate drawable attributes due to view size change
        measurementChanged = true;
        // receiving measured bounds
        int w, h;
        w = MeasureSpec.getSize(widthMeasureSpec);
        h = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d("-- onMeasure: w: ",w," h: ",h);
    }

    /**
     * Applies the offsets and clamps them to the left/right sides for horizontal axis
     * and to the top/bottom sides for vertical axis.
     * Horizontal movement is applied only when there are more steps than fit on a page.
     * @param horizontal Left/Right offset to be applied; can be negative (move to left)
     * @param vertical Top/Bottom offset to be applied; can be negative (move to top)
     * @return true when moved
     */
    boolean normalizeOffset(int horizontal, int vertical) {
        //# Horizontal movement
        int pagewidth = mStepWidth*mStepsPerPage;
        int steps = getStepCount();
        // The horizontal offset is left untouched when all steps fit on one page.
        if (horizontal!=0 && steps>mStepsPerPage) {
            mOffset += horizontal;
            // Left side check
            if (mOffset<0) {
                mOffset = 0;
            }
            // Right side check
            long end = mStepWidth*(steps);
            // The largest offset keeps the last page fully on screen. With 64 steps of 50 px and
            // 16 per page, end is 3200, the maximum offset is 2400, and mStepOffset becomes 48.
            long beg = end-pagewidth;
            if (mOffset>beg) {
                mOffset = beg;
            }
            mStepOffset = (int)(mOffset/mStepWidth);
        }
        //# Vertical movement
        if (vertical!=0) {
            mChanOffset += vertical;
            // top side check
            if (mChanOffset<0) {
                mChanOffset = 0;
            }
            // bottom side check
            long end = getChannelCount()*mChanHeight;
            long beg = end-mChansPerPage*mChanHeight;
            // With fewer channels than fit on a page this limit would be negative; holding it at 0
            // keeps the list pinned to the top.
            if (beg<0) {
                beg = 0;
            }
            if (mChanOffset>beg) {
                mChanOffset = (int)beg;
            }
        }
        // This always returns true, so callers redraw after any call.
        return true;
    }

    /**
     * Tracks velocity in note mode and forwards touch down/move/up to the handlers.
     * @param me the touch event
     * @return always true
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // The base dispatch still runs so the long-click listener set in startLongTouch gets its
        // events. Its result is ignored, and true is always returned so the whole gesture keeps
        // arriving.
        super.dispatchTouchEvent(me);
        if (!initialized) {
            return true;
        }
        int x = (int) me.getX();
        int y = (int) me.getY();
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getMode()==Mode.NOTE) {
                    // Velocity is tracked only in note mode, where drags scroll, and the tracker
                    // is reused across gestures.
                    if (mVelocityTracker == null) {
                        mVelocityTracker = VelocityTracker.obtain();
                    } else {
                        mVelocityTracker.clear();
                    }
                    mVelocityTracker.addMovement(me);
                    // stop scrolling if in the middle of some fling
                    if (!mScroller.isFinished()) {
                        mScroller.abortAnimation();
                    }
                }
                onTouchDown(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (getMode()==Mode.NOTE && mVelocityTracker!=null) {
                    // Velocity must be computed before onTouchUp, which reads it to start a fling.
                    // The tracker is recycled only afterwards.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                }
                onTouchUp(x, y);
                if (mVelocityTracker!=null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (getMode()==Mode.NOTE && mVelocityTracker!=null) {
                    mVelocityTracker.addMovement(me);
                }
                onTouchMove(x, y);
                break;
        }
        return true;
    }

    boolean onTouchDown(int x, int y) {
        // Saving drag beginning point
        mDragged = false;
        mScrolled.x = 0;
        mPos.x = x;
        mScrolled.y = 0;
        mPos.y = y;
        mChanSel = -1;
        // Only touches above the footer can select a channel or grab a control.
        if (y<=mFooterBegin) {
            int chan = getChannel(y);
            if (chan>=0) {
                if (x<mChanWidth) {
                    mChanSel = chan;
                    invalidate();
                } else if (getMixerMode()) {
                    // Solo occupies the second button slot and Mute the third; the first slot
                    // shows the value and has no action. Only x is tested, because the row is
                    // already known from y.
                    if (evalPressedSolo(x)) {
                        mListener.onChannelSolo(chan);
                        invalidate();
                    }
                    else if (evalPressedMute(x)) {
                        mListener.onChannelMute(chan);
                        invalidate();
                    }
                    else if (evalPressedThumb(x, y, getChannelVolume(chan))) {
                        thumbSelected = chan;
                        invalidate();
                    }
                } else if (getPanningMode()) {
                    // In panning mode the second slot resets the pan to the center, 0.5.
                    if (evalPressedCenter(x)) {
                        mListener.onChannelPan(chan, 0.5f);
                        invalidate();
                    }
                    else if (evalPressedThumb(x, y, getChannelPan(chan))) {
                        thumbSelected = chan;
                        invalidate();
                    }
                }
            }
        }
        return true;
    }

    void onTouchMove(int x, int y) {
        /// It's enough to start mixer mode: each value can be assigned without lifting the finger
        if (getMixerMode() && thumbSelected!=-1) {
            // While a thumb is held, the x position maps directly to a value clamped to the range,
            // and every move sends it.
            int volume = (int)screenToValue(x);
            mListener.onChannelVolume(thumbSelected, volume);
            invalidate();
        } else if (getPanningMode() && thumbSelected!=-1) {
            float pan = screenToValue(x);
            mListener.onChannelPan(thumbSelected, pan);
            invalidate();
        } else {
            // if no channel selected then it's horizontal scroll
            int dx = (mChanSel!=-1) ? 0 : mPos.x-x;
            int dy = mPos.y-y;
            mPos.x = x;
            mPos.y = y;
            mDragged = true;
            mScrolled.x += Math.abs(dx);
            mScrolled.y += Math.abs(dy);
            if (normalizeOffset(dx, dy))
                invalidate();
        }
    }

    void onTouchUp(int x, int y) {
        boolean selected = mChanSel!=-1;
        boolean scrolled = mScrolled.x>mTouchSlop || mScrolled.y>mTouchSlop;
        // channel name selected without vertical scrolling
        if (selected && mScrolled.y<mTouchSlop) {
            // channel click
            if (mListener!=null)
                mListener.onChannelClick(mChanSel);
            mDragged = false;
            mChanSel = -1;
            thumbSelected = -1;
            invalidate();
        }
        // mixer or panning mode: release the thumb
        else if (getMode()!=Mode.NOTE) {
            // a tap on the seek bar sets the value directly
            if (thumbSelected==-1 && mScrolled.y<mTouchSlop && getChannel(y)!=-1 && x>getSeekStart() && x<getSeekEnd()) {
                float value = screenToValue(x);
                int chan = getChannel(y);
                if (getMixerMode()) {
                    mListener.onChannelVolume(chan, (int)value);
                } else {
                    mListener.onChannelPan(chan, value);
                }
            }
            thumbSelected = -1;
            invalidate();
        }
        // scrolled beyond the touch slop, and no channel selected
        else if (scrolled && !selected) {
            if (mDragged && mVelocityTracker!=null) {
                int initialXVelocity = (int)mVelocityTracker.getXVelocity();
                int initialYVelocity = (int)mVelocityTracker.getYVelocity();
                // A fling starts only when the summed speed exceeds the platform minimum.
                if ((Math.abs(initialXVelocity)+Math.abs(initialYVelocity) > mMinimumVelocity)) {
                    // The velocities are negated because the content moves opposite to the finger.
                    fling(-initialXVelocity, -initialYVelocity);
                }
            }
            mChanSel = -1;
            mDragged = false;
            invalidate();
        }
        // touchup on fingerpress without scrolling
        else {
            // Steps are hit only right of the name column, and the value returned by onStepClicked
            // is not used.
            if (x>mChanWidth) {
                int step = getStep(x);
                int chan = getChannel(y);
                if (chan!=-1 && mListener!=null) {
                    mListener.onStepClicked(chan, step);
                    mDragged = false;
                }
            }
            // getChannel returns -1 inside the footer, so a footer tap never also sends a step
            // click.
            if (y>mFooterBegin)
                onFooterTouch(x, y);
            mDragged = false;
            mChanSel = -1;
            invalidate();
        }
    }

    /**
     * Handles touches in the footer: cursor placement and the page buttons.
     */
    void onFooterTouch(int x, int y) {
        if (mListener==null)
            return;
        if (x>mChanWidth) {
            int step = getStep(x);
            mListener.onCursorChanged(step);
        } else {
            int w = mChanWidth/4;
            // Each page button is a quarter of the name column, and leftover pixels give n=4,
            // which no case handles. With mChanWidth=210, w is 52 and x=209 gives n=4.
            int n = x/w;
            switch (n) {
                case 0:
                    mListener.onPageBegin();
                    break;
                case 1:
                    mListener.onPagePrev();
                    break;
                case 2:
                    mListener.onPageNext();
                    break;
                case 3:
                    mListener.onPageEnd();
                    break;
            }
        }
    }

    void startLongTouch() {
        setLongClickable(true);
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                doLongTouch();
                return false;
            }
        });
    }

    void doLongTouch() {
        if (mChanSel!=-1 && initialized && mScrolled.y<=mTouchSlop) {
            if (mListener!=null)
                mListener.onChannelMenu(mChanSel);
            // Clearing the selection means the following touch-up no longer sees a selected
            // channel, so a long press never also sends onChannelClick.
            mChanSel = -1;
            invalidate();
        }
    }

    /**
     * Begin fling action: autoscroll the sequencer for HORIZONTAL axis only
     * @param velocityX Initial horizontal velocity in pixels per second
     * @param velocityY Initial vertical velocity in pixels per second
     */
    public void fling(int velocityX, int velocityY) {
        int width = mStepWidth*mStepsPerPage;
        int x = (int)mOffset;
        // Only the horizontal axis is set up. Velocities are halved, the X range is one page
        // either side of the current offset, and the Y range is 0..0.
        mScroller.fling(x, 0, velocityX/2, velocityY/2,
                    x-width, x+width, 0, 0);
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // The scroller's own position is not used. Each frame moves one whole step in the
            // fling direction until the scroller finishes, and the fling stops early at the left
            // edge. normalizeOffset holds the offset back at the right edge.
            int dx = mStepWidth;
            if (mScroller.getStartX() > mScroller.getFinalX()) {
                dx = -dx;
            }
            normalizeOffset(dx, 0);
            invalidate();
            if (mOffset==0) {
                mScroller.abortAnimation();
            }
        }
    }

    /**
     * Draws a mixer or panning area of the channel
     * @param canvas on which the background will be drawn
     * @param rect Drawing area
     * @param chan Channel index
     */
    void drawChannelMixer(Canvas canvas, Rect rect, int chan) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(PaintManager.BKGROUND_COLOR);
        /// invoke channel states
        int state = getChannelState(chan);
        // State 1 lights Solo and state 2 lights Mute; any other value lights neither.
        boolean solo = state==1;
        boolean mute = state==2;
        // draw background and bottom border
        canvas.drawRect(rect, paint);
        Paint p = new Paint();
        p.setColor(Color.DKGRAY);
        canvas.drawLine(rect.left, rect.bottom-1, rect.right, rect.bottom-1, p);
        // This changes the caller's rect, leaving the seek bar the width minus the button column
        // on the right.
        rect.right = rect.right-mChanWidth;
        boolean pressed = chan==thumbSelected;
        float valueSeek;
        String valueText;
        if (getPanningMode()) {
            valueSeek  = getChannelPan(chan);
            // Pan 0..1 is shown as -100..100 around the center: 0.75 displays 50, and 0 displays
            // -100.
            int value = (int)((valueSeek-0.5f)*200);
            valueText = Integer.toString(value);
        } else {
            valueSeek  = getChannelVolume(chan);
            valueText = Integer.toString((int)valueSeek);
        }
        // paint seek
        drawSeekBar(canvas, rect, valueSeek, pressed);
        int x = rect.right;
        int y = rect.top+buttonRect.top;
        // draw button mixed
        canvas.drawBitmap(buttonNormal, x, y, paint);
        // draw text in button
        drawTextInCenter(canvas, x, y, valueText, false);

        if (getMixerMode()) {
            // draw button solo
            x += buttonWidth;
            canvas.drawBitmap(getButtonBitmap(solo), x, y, paint);
            // draw text inside button
            drawTextInCenter(canvas, x, y, "S", solo);

            // draw button mute
            x += buttonWidth;
            canvas.drawBitmap(getButtonBitmap(mute), x, y, paint);
            // draw text inside button
            drawTextInCenter(canvas, x, y, "M", mute);
        } else if (getPanningMode()) {
            // draw button center
            x += buttonWidth;
            canvas.drawBitmap(getButtonBitmap(false), x, y, paint);
            // draw text inside button
            drawTextInCenter(canvas, x, y, "C", false);
        }
    }

    void drawTextInCenter(Canvas canvas, int x, int y, String name, boolean pressed) {
        // fit text into max rect possible
        // to avoid complex mesurements, we use "abc" text filled with small and tall letters
        Paint p = paintManager.newTextPaint();
        Rect currentBounds = new Rect();
        String reference = "abc";
        p.getTextBounds(reference, 0, reference.length(), currentBounds);
        float size = p.getTextSize();
        // The font is scaled so the reference text is 45% of the button height. dy and dx then
        // center the name in a buttonRect-sized box at x, y, and dx is held at 0 so wide text
        // starts at x.
        float hh = 0.45f*buttonRect.height()/currentBounds.height();
        p.setTextSize(size*hh);
        /// then calculate the current text size paint!
        p.getTextBounds(name, 0, name.length(), currentBounds);
        float dy = buttonRect.height() - currentBounds.height();
        float dx = buttonRect.width() - currentBounds.width();
        if (dx<0) dx = 0;
        int xx = x+(int)dx/2;
        // The baseline sits 3.75/4 of the text height below the top of the centered box.
        int yy = y+(int)dy/2+(int)(3.75*currentBounds.height()/4);
        // draw text inside button
        if (pressed)
            p.setColor(Color.WHITE);
        canvas.drawText(name, xx, yy, p);
    }

    /**
     * Draws a seek bar = progressbar with thumb.
     * @param canvas on which the background will be drawn
     * @param rect Drawing area
     * @param value of the Seek.Bar
     */
    private void drawSeekBar(Canvas canvas, Rect rect, float value, boolean pressed)
    {
        int r = rect.right;
        int h = rect.height();
        int x = rect.left;
        int y = rect.top;
        // This is integer division, so lineHeight is a whole number of pixels; h=65 gives 6.
        float lineHeight = h/10;
        RectF seekBarRect = new RectF(x + padding, y + 0.5f * (h - lineHeight), r - padding, y + 0.5f * (h + lineHeight));
        paint.setColor(Color.GRAY);
        canvas.drawRect(seekBarRect, paint);
        paint.setColor(PaintManager.DEFAULT_COLOR);

        if (getPanningMode()) {
            float center = valueToScreen(0.5f);
            float pos = valueToScreen(value);
            seekBarRect.right = (pos>center) ? pos : center;
            seekBarRect.left = (pos<center) ? pos : center;
            canvas.drawRect(seekBarRect, paint);
            // The fill runs from the center to the value, but the thumb must sit at the value, so
            // right is reset before drawThumb.
            seekBarRect.right = pos;
        } else {
            seekBarRect.right = valueToScreen(value);
            canvas.drawRect(seekBarRect, paint);
        }

        drawThumb(canvas, seekBarRect.right, y, pressed);
    }

    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        float xThumbStart = x - thumbHalfWidth;
        // The thumb is centered within a channel row measured from the row top y, using
        // mChanHeight rather than the rect height.
        float yThumbStart = y + (0.5f * mChanHeight - thumbHalfHeight);
        canvas.drawBitmap(pressed?thumbPressedImage:thumbImage, xThumbStart, yThumbStart, paint);
    }

    /**
     * Draws matching page button in footer.
     * @param index position of the button
     */
    protected void drawPageButton(Canvas canvas, int index) {
        int w = mChanWidth/4;
        if (index==1 || index==2) {
            int r = mChanWidth%4;
            // The middle two buttons each take half the remainder of the quarter split. With
            // mChanWidth=210 the remainder is 2, so buttons 1 and 2 are 53 wide and buttons 0 and
            // 3 are 52.
            w+=r/2;
        }
        int x = index*w;
        int y = mFooterBegin;
        Rect rect = new Rect(x, y, x+w, y+mFooterHeight);
        canvas.drawBitmap(buttonPage, null, rect, null);
        String[] buttons = {"<<", "<", ">", ">>"};
        drawTextInCenter(canvas, x, y, buttons[index], false);
    }



    /**
     * Converts value to pixel position.
     * @param value: Some value in range valueMin .. valueMax
     * @return pixel position between getSeekStart()-getSeekEnd()
     */
    private float valueToScreen(float value) {
        float left = getSeekStart();
        float right = getSeekEnd();
        // valueMin is not subtracted from value, and both modes use valueMin=0. The result is not
        // clamped, so a value outside the range lands beyond the bar.
        float percent = value/(valueMax-valueMin);
        return left + (right - left)*(percent);
    }

    /**
     * Converts screen X-position to value.
     * @param x: Pixel position between getSeekStart()-getSeekEnd()
     * @return Some value in range valueMin .. valueMax
     */
    private float screenToValue(float x) {
        float left = getSeekStart();
        float right = getSeekEnd();
        // Touches outside the bar are clamped to valueMin..valueMax below, so a touch left of
        // getSeekStart() gives valueMin.
        float percent = (x-left)/(right-left);
        float result = valueMin + (valueMax-valueMin)*(percent);
        if (result<valueMin)
            result = valueMin;
        if (result>valueMax)
            result = valueMax;
        return result;
    }

    private float getSeekStart() {
        return mChanWidth + padding;
    }

    private float getSeekEnd() {
        // The seek bar spans between the name column on the left and the button column on the
        // right, each mChanWidth wide.
        return getWidth() - padding - mChanWidth;
    }

    /**
     * Get resource image using current normal/pressed state.
     * @param isPressed whether the pressed image is wanted
     * @return the button bitmap for that state
     */
    private Bitmap getButtonBitmap(boolean isPressed) {
        return isPressed? buttonPressed : buttonNormal;
    }

    private boolean evalPressedThumb(float x, float y, float value) {
        float w = valueToScreen(value);
        float xThumbStart = w - thumbHalfWidth;
        // This is the top of the touched row in screen pixels. With mChanHeight=68,
        // mChanOffset=100 and y=50, (50+100)%68=14, so the row starts at y=36.
        float yThumbStart = y - ((int)y+mChanOffset)%mChanHeight;
        float xThumbEnd = xThumbStart + thumbWidth;
        float yThumbEnd = yThumbStart + thumbHalfHeight*2;
        return x>xThumbStart && x<xThumbEnd && y>yThumbStart && y<yThumbEnd;
    }

    private boolean evalPressedSolo(float x) {
        Rect rect = new Rect(buttonRect);
        rect.offset(buttonWidth, 0);
        return x>rect.left && x<rect.right;
    }

    private boolean evalPressedMute(float x) {
        Rect rect = new Rect(buttonRect);
        rect.offset(buttonWidth*2, 0);
        return x>rect.left && x<rect.right;
    }

    private boolean evalPressedCenter(float x) {
        Rect rect = new Rect(buttonRect);
        rect.offset(buttonWidth, 0);
        return x>rect.left && x<rect.right;
    }


}
