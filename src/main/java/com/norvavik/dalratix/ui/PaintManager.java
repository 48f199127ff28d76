/*
 * Draws text labels and builds button bitmaps for the sequencer views. A shared instance from
 * instance() holds one base text Paint, and drawText and newTextPaint each work on a copy of it.
 * Each create*Button method paints a new ARGB_8888 bitmap of the requested size, which the caller
 * keeps and draws later. attach supplies the View whose resources drawText needs when the name is
 * empty.
 */
package com.norvavik.dalratix.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.View;

import com.dalratix.tiw.R;

public class PaintManager
{
    public static final int DEFAULT_COLOR  = Color.argb(0xFF, 0x33, 0xB5, 0xE5);
    public static final int BKGROUND_COLOR = Color.parseColor("#FFD2CFCF");
    public static final int BORDER_COLOR   = Color.parseColor("#FF555555");

    /**
     * Created when the class loads, so instance() never returns null; the public constructor still
     * allows separate instances, each with its own paint and view.
     */
    private static PaintManager mInstance = new PaintManager();
    /**
     * Set only by attach and read by getResources, so attach must run before drawText is given an
     * empty name.
     */
    View mView;

    Paint mTextPaint = new Paint();


    // ========================================================================
    public static PaintManager instance() {
        return mInstance;
    }


    public PaintManager() {
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(Color.parseColor("#412111"));
        mTextPaint.setFakeBoldText(true);
    }

    
    public void attach(View view) {
        mView = view;
    }
    
    
    private Resources getResources() {
        return mView.getResources();
    }


    // ========================================================================
    public void drawText(Canvas canvas, Rect rect, String name, boolean pressed, boolean muted)
    {
        // Copying keeps the color and size changes below local to this call.
        Paint p = new Paint(mTextPaint);
        
        if (muted)
            p.setColor(0xFF776666);

        // An empty name is swapped for a string resource and drawn gray; fetching it goes through
        // the attached view.
        if (name.length() == 0) {
            name = getResources().getString(R.string.empty);
            p.setColor(Color.GRAY);
        }

        // Scale the text so that reference glyphs fill 45% of the rect height
        Rect currentBounds = new Rect();
        String reference = "abc";
        p.getTextBounds(reference, 0, reference.length(), currentBounds);

        float currentSize = p.getTextSize();
        // With a rect 100 high and "abc" measuring 10 at the current size, factor is 0.45*100/10 =
        // 4.5. A reference glyph with zero height would make the factor infinite.
        float factor = 0.45f * rect.height()/currentBounds.height();
        p.setTextSize(currentSize*factor);
        p.getTextBounds(name, 0, name.length(), currentBounds);
        
        float leftover = rect.height() - currentBounds.height();
            
        int xx, yy;
        xx = rect.left + 4;
        // The cast binds before the division, so leftover is truncated and then halved, and the
        // baseline drops a further 3.75/4 of the text height. For a rect at top 0 that is 100
        // high, with text 45 high, this gives 55/2 = 27 plus (int)42.19 = 42, so the baseline is
        // at 69.
        yy = rect.top + (int)leftover/2 + (int)(3.75*currentBounds.height()/4.0);
        
        // This runs last, so pressed overrides both the muted color and the empty-name color.
        if (pressed)
            p.setColor(Color.WHITE);
        
        // The clip keeps long names inside the rect, and save/restore stops the clip from
        // affecting the caller's later drawing.
        canvas.save();
        canvas.clipRect(rect);
        canvas.drawText(name, xx, yy, p);
        canvas.restore();
    }

    
    public Paint newTextPaint()
    {
        return new Paint(mTextPaint);
    }


    // ========================================================================
    public static Bitmap createButton(int width, int height, boolean pressed)
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        
        if (pressed) {
            Rect bounds = new Rect();
            bounds.right = width; bounds.bottom = height;
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(0xff26545c);
            canvas.drawRect(bounds, paint);
            
        } else {
            int normal = 0xffeeeeee;
            int pressedClr = 0xff26545c;
            int color1 = (pressed ? pressedClr : normal);
            int color2 = (pressed ? 0xff26545c : 0xff888888);

            int []colors = new int[] { color1, color2 };
            LinearGradient gradient = new LinearGradient(0, 0, 0, height, colors, null, Shader.TileMode.CLAMP);

            Rect bounds = new Rect();
            bounds.right = width; bounds.bottom = height;
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(gradient);
            canvas.drawRect(bounds, paint);

            int borderColor1 = pressed ? 0xff457b87 : 0xffcccccc;
            int borderColor2 = pressed ? 0xff457b87 : 0xff444444;

            int x = width - 1;
            int y = height - 1;
            Paint stroke = new Paint();
            stroke.setColor(borderColor1);
            // The first border color draws the top line, set at y = 1, and the left edge; the
            // second color draws the bottom and right edges.
            canvas.drawLine(0, 1, width, 1, stroke);
            canvas.drawLine(0, 0, 0, y, stroke);
            stroke.setColor(borderColor2);
            canvas.drawLine(0, y, width, y, stroke);
            // The right edge is drawn at x - 1 and, in this branch, again at x, so it is two
            // pixels wide.
            canvas.drawLine(x - 1, 0, x - 1, y, stroke);

            if (!pressed)
                canvas.drawLine(x, 0, x, y, stroke);
        }
        
        return bitmap;
    }
    
    /**
     * When pressed, fills with a vertical gradient; otherwise it draws only a 2-pixel BORDER_COLOR
     * outline and leaves the inside unpainted. The stroke is centered on the rect edge, so only
     * part of it falls inside the bitmap.
     */
    public Bitmap createMixerButton(int width, int height, boolean pressed)
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        
        Rect bounds = new Rect(0, 0, width, height);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        
        if (pressed) {
            int normal = 0xffeeeeee;
            int pressedClr = 0xff26545c;
            int color1 = (pressed ? pressedClr : normal);
            int color2 = (pressed ? 0xff26545c : 0xff888888);

            int []colors = new int[] { color1, color2 };
            LinearGradient gradient = new LinearGradient(0, 0, 0, height, colors, null, Shader.TileMode.CLAMP);

            paint.setShader(gradient);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(bounds, paint);
            
        } else {
            paint.setColor(BORDER_COLOR);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.f);
            paint.setShader(null);
            canvas.drawRect(bounds, paint);
        }

        return bitmap;
    }
    

    /**
     * The horizontal gradient runs color1, color2, color1 from left to right, so it is symmetric
     * about the center. A BORDER_COLOR outline and a one-pixel center line are then drawn over it.
     */
    public Bitmap createThumbButton(int width, int height, boolean pressed)
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        
        Rect bounds = new Rect(0, 0, width, height);
        
        int normal = 0xffeeeeee;
        int pressedClr = 0xff26545c;
        
        int color1 = (pressed ? pressedClr : normal);
        int color2 = (pressed ? 0xff26545c : 0xff888888);
        int color3 = color1;

        int []colors = new int[] { color1, color2, color3 };
        LinearGradient gradient = new LinearGradient(0, 0, width, 0, colors, null, Shader.TileMode.CLAMP);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(normal);
        paint.setShader(gradient);
        canvas.drawRect(bounds, paint);
        
        paint.setColor(BORDER_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.f);
        // Clearing the shader makes the outline use the plain color instead of the gradient.
        paint.setShader(null);
        canvas.drawRect(bounds, paint);
        
        paint.setStrokeWidth(1.f);
        // Integer division puts the line left of center on odd widths: width 41 gives x = 20.
        canvas.drawLine(width/2, 0, width/2, height, paint);

        return bitmap;
    }
}
