/*
 * Draws the view's bitmap clipped to a circle over a larger filled circle that forms the border,
 * with an optional translucent black overlay when dimmed. The constructor reads border width,
 * border color and the dim flag from styled attributes, then setup builds the two paints.
 * onMeasure works out the outer size and stores the inner width and height (outer minus both
 * borders), which onDraw uses for the circle centre and radius. Each draw fetches the bitmap from
 * the drawable again, scales it to the canvas and builds a new shader.
 */
package com.obretor.commuter.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.obretor.commuter.R;

public class CircularImageView extends AppCompatImageView {
    private BitmapShader shader;
    private Bitmap bitmap;
    private Paint paint;
    private Paint bitmapPaint;
    private int innerWidth, innerHeight;
    Integer borderColor = Color.WHITE;
    Boolean dimmed = false;
    private int borderWidth = 0;

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Resolve the XML attributes

        Theme theme = context.getTheme();
        TypedArray ta = theme.obtainStyledAttributes(
                attrs,
                R.styleable.CircularImageView,
                0,
                0);

        // Indices: 0 = border color, 1 = border width, 2 = dimmer
        borderWidth = ta.getInt(1, 0);
        borderColor = ta.getColor(0, Color.WHITE);
        dimmed = ta.getBoolean(2, false);
        ta.recycle();

        // Must run after the attributes are read, so the border paint takes the XML color rather
        // than the field default.
        setup(context);
    }

    private void updateBitmap() {
        // Only a BitmapDrawable supplies the bitmap. With no drawable, or any other kind of
        // drawable, the last bitmap is kept.
        if (getDrawable() instanceof BitmapDrawable)
            bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
    }

    /**
     * An EXACTLY spec gives its size; any other mode falls back to the inner height from the
     * previous measure (0 on the first pass), and 2 is then added in every case, so EXACTLY 100
     * yields 102.
     */
    private int measureHeight(int measureSpecHeight, int measureSpecWidth) {
        int result = 0;

        int specSize = MeasureSpec.getSize(measureSpecHeight);
        int specMode = MeasureSpec.getMode(measureSpecHeight);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = innerHeight;
        }

        return result + 2;
    }


    private int measureWidth(int measureSpecWidth) {
        int result = 0;

        // Decode the width spec.
        int specSize = MeasureSpec.getSize(measureSpecWidth);
        int specMode = MeasureSpec.getMode(measureSpecWidth);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // AT_MOST takes the whole offered size; UNSPECIFIED rebuilds the last outer width,
            // e.g. inner width 80 with border 4 gives 88.
            result = specMode == MeasureSpec.AT_MOST ? specSize : innerWidth + (borderWidth * 2);
        }
        return result;
    }

    private void setup(Context context) {

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        paint = new Paint();
        // The paint has to exist first, because setBorderColor skips the color when the paint is
        // null.
        setBorderColor(borderColor);
        paint.setAntiAlias(true);
        this.setLayerType(LAYER_TYPE_SOFTWARE, paint);
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        updateBitmap();
        if (bitmap != null) {

            // Scaling to the full canvas maps the whole image across the view, so the circle shows
            // only the part under it.
            Bitmap bitmap1 = Bitmap.createScaledBitmap(bitmap, canvas.getWidth(), canvas.getHeight(), false);
            shader = new BitmapShader(bitmap1, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            bitmapPaint.setShader(shader);
            int circleCenter = (innerWidth / 2);


            // Border circle, the image circle is drawn over it
            canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, ((innerWidth / 2) + borderWidth) - 4.0f, paint);
            // Both circles share the centre; the border circle's radius is larger by borderWidth,
            // leaving a visible ring. With inner width 100 and border 5, the centre is (55,55),
            // the border radius 51 and the image radius 46. Only the width sets the circles.
            canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, circleCenter - 4.0f, bitmapPaint);

            if (dimmed) {
                Paint dimmer = new Paint();
                dimmer.setAntiAlias(true);
                // Alpha 125 of 255 darkens the image circle by about half.
                dimmer.setARGB(125, 0, 0, 0);
                canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, circleCenter - 4.0f, dimmer);
            }

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Measure Width
        int width = measureWidth(widthMeasureSpec);

        //Measure Height
        int height = measureHeight(heightMeasureSpec, widthMeasureSpec);

        // Kept for onDraw and for the next measure pass of a non-exact spec.
        innerWidth = width - (borderWidth * 2);
        innerHeight = height - (borderWidth * 2);

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    /**
     * Only the paint changes; the borderColor field keeps its earlier value.
     */
    public void setBorderColor(int borderColor) {
        if (paint != null)
            paint.setColor(borderColor);

        invalidate();
    }

    /**
     * Only a redraw is requested, so the inner sizes keep their old values until the next measure.
     */
    public void setBorderWidth(int wid) {
        borderWidth = wid;
        invalidate();
    }
}
