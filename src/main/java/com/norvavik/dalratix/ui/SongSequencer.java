/*
 * Draws a song sequencer view with a column of channel buttons showing names, and beside it either
 * a per-channel mixer strip or a step grid. Native methods supply the step grid, channel names,
 * counts and states. onDraw calls init whenever measurementChanged is set, so bitmaps and the
 * native layout always match the current view size. The scroll offsets mOffset, mChanOffset and
 * mStepOffset are inherited state that picks the visible rows and steps.
 */
package com.norvavik.dalratix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.norvavik.dalratix.Log;

public class SongSequencer extends Sequencer
{
	Bitmap mButtonNormal, mButtonPressed, mCanvas;
	Rect rect = new Rect();
	Paint mPaint = new Paint();

	public SongSequencer(Context context) {
		super(context);
	}

	/**
	 * The offscreen bitmap is kept when its size already matches. Both button bitmaps are always
	 * recreated, because the channel cell size can change.
	 */
	void init(int width, int height) {
		super.init(width, height);
		if (mCanvas != null) {
			if (mCanvas.getWidth() != width || mCanvas.getHeight() != height) {
				mCanvas.recycle();
				mCanvas = null;
			}
		}
		if (mCanvas == null) {
			mCanvas = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		if (mButtonNormal != null) {
			mButtonNormal.recycle();
		}
		mButtonNormal = PaintManager.createButton(mChanWidth, mChanHeight, false);
		if (mButtonPressed != null) {
			mButtonPressed.recycle();
		}
		mButtonPressed = PaintManager.createButton(mChanWidth, mChanHeight, true);
		// The native side must get these layout metrics before any render call.
		prepare(mChanWidth, mChanHeight, mStepWidth, mFooterHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth(), height = getHeight(), y, index;
		if (measurementChanged) {
			Log.d("-- onDraw: w: ", width, " h: ", height);
			init(width, height);
			measurementChanged = false;
		}
		
		if (!initialized) {
			return;
		}
		// Nothing is drawn until a step width exists, because all step grid and footer positions
		// are multiples of it.
		if (mStepWidth == 0) {
			return;
		}

		// Shifts the first row partly above the top so scrolling is smooth; for example, an offset
		// of 130 with a row height of 50 starts at y = -30.
		y = -(mChanOffset % mChanHeight);
		
		int firstVisibleChannel = getFirstVisibleChannel();
		int lastVisibleChannel = getLastVisibleChannel();
		
		for (int chan = firstVisibleChannel; chan <= lastVisibleChannel; chan++) {
			boolean selected = (chan == mChanSel);
			rect.set(0, y, mChanWidth, y + mChanHeight);
			canvas.drawBitmap(selected ? mButtonPressed : mButtonNormal, 0, y, null);
			String name = getChannelName(chan);
			boolean enabled = isChannelEnabled(chan);
			paintManager.drawText(canvas, rect, name, selected, !enabled);

			if (getMixerMode()){
				rect.set(mChanWidth, y, width, y + mChanHeight);
				drawChannelMixer(canvas, rect, chan);
			}

			y += mChanHeight;
		}
		// In mixer mode only a plain dark footer is drawn; the step grid, step numbers and page
		// buttons are skipped.
		if (getMixerMode()){
			y = height - mFooterHeight;
			rect.set(0, y, width, y + mFooterHeight);
			mPaint.setColor(Color.rgb(35, 35, 35));
			canvas.drawRect(rect, mPaint);

			return;
		}
		// The cast drops the fractional part of the horizontal scroll before native rendering.
		render(mCanvas, (int)mOffset, mChanOffset);
		canvas.drawBitmap(mCanvas, 0, 0, null);

		canvas.save();
		y = height - mFooterHeight;
		rect.set(mChanWidth, y, width, y + mFooterHeight);
		canvas.clipRect(rect);
		int hilight = getStepHilight();
		// Rounds mStepOffset down to a multiple of hilight; with hilight 4, an offset of 6 gives 6
		// + 2 - 4 = 4, shown as label 5.
		int step = mStepOffset + (hilight - (mStepOffset % hilight)) - hilight;
		// Java's % on a negative value gives zero or less; with width 20, mOffset 130 and
		// mStepOffset 6, this gives 10 + 1 * 20 = 30.
		int stepX = (mStepWidth - (int)(mOffset % mStepWidth)) + ((-mStepOffset % hilight) + 3 ) * mStepWidth;
		int size = mStepWidth * hilight;
		rect.set(stepX, y + mFooterHeight/6, stepX + size, y + mFooterHeight - mFooterHeight/6);
		// Draws one label beyond the page's whole groups so a partly visible group is labelled;
		// the clip keeps it inside the footer.
		for (index = 0; index <= (mStepsPerPage / hilight); index++) {
			String text = String.valueOf(step + 1);
			paintManager.drawText(canvas, rect, text, true, false);
			rect.left += size;
			rect.right += size;
			step += hilight;
		}
		canvas.restore();

		for (index = 0; index < 4; index++) {
			drawPageButton(canvas, index);
		}
	}

	float getChannelPan(int chan) {
		return 0.5f;
	}

	private static native String getChannelName(int chan);
	private static native boolean isChannelEnabled(int chan);
	private static native void prepare (int chanWidth, int chanHeight, int stepWidth, int footerHeight);
	private static native void render(Bitmap canvas, int stepOffset, int chanOffset);

	@Override
	public native int getChannelCount();

	@Override
	public native int getChannelState(int chan);

	@Override
	public native int getChannelVolume(int chan);

	@Override
	public native int getStepCount();

	public native int getStepHilight();
}
