/*
 * Custom View for a colouring page that supports flood fill on tap, pinch zoom and pan. The
 * constructor decodes a PNG asset into a mutable bitmap, paints the whole bitmap yellow and parses
 * an SVG asset. On each draw, onDraw renders the SVG into that bitmap and then draws the bitmap on
 * screen, scaled about (pivotX, pivotY) and shifted by (translateX, translateY). onTouchEvent
 * passes every event to a ScaleGestureDetector, which changes scale. A down event maps the touch
 * back to a bitmap pixel and flood-fills from there in green, and move events change the
 * translation; drawing and touch handling share the bitmap, scale and offsets.
 */
package com.ixtebex.spanishforkid;

import app.vocab.FloodFill;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import kotlin.jvm.internal.Intrinsics;

public final class PaintView extends View {
    private Bitmap bitmap;
    private int backgroundColor;
    private Paint paint;
    private Canvas canvas;
    private float scale;
    private SVG svgImage;
    private AssetManager assetManager;
    private float lastTouchX;
    private float lastTouchY;
    private ScaleGestureDetector scaleDetector;
    private float pivotX;
    private float pivotY;
    private float translateX;
    private float translateY;

    public PaintView(Context ctx, AttributeSet attrs) throws IOException, SVGParseException {
        super(ctx, attrs);
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(attrs, "attrs");
        backgroundColor = Color.YELLOW;
        new Paint(Paint.DITHER_FLAG);
        // Starting zoom is half size.
        scale = 0.5F;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        // The same colour is passed as fillcolor on touch.
        paint.setColor(Color.GREEN);
        AssetManager assets = ctx.getAssets();
        Intrinsics.checkNotNullExpressionValue(assets, "ctx.assets");
        this.assetManager = assets;
        svgImage = SVG.getFromAsset(assets, "svg1.svg");
        // A mutable copy, so the SVG can be drawn into it and the fill can recolour it.
        bitmap = getBitmapFromAsset().copy(Bitmap.Config.ARGB_8888, true);
        canvas = new Canvas(bitmap);
        // Painted once: the flood fills live in the bitmap and must survive the redraws.
        canvas.drawColor(backgroundColor);
        scaleDetector = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            public boolean onScale(ScaleGestureDetector detector) {
                // Each pinch step multiplies the current zoom, so 0.5 followed by a factor of 1.2
                // gives 0.6; the view then redraws.
                scale *= detector.getScaleFactor();
                invalidate();
                return true;
            }
        });
    }

    /**
     * Decodes a fixed PNG from the assets; any exception is printed and the method returns null.
     */
    private Bitmap getBitmapFromAsset() {
        Bitmap result = null;
        try {
            AssetManager assets = assetManager;
            if (assets == null) {
                Intrinsics.throwUninitializedPropertyAccessException("assetMan");
            }

            InputStream stream = assets.open("images/vocab/acupuncture.png");
            Intrinsics.checkNotNullExpressionValue(stream, "assetMan.open(\"images/vocab/acupuncture.png\")");
            result = BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            String message = e.getMessage();
            System.out.print(message);
        }

        return result;
    }

    /**
     * The canvas is scaled about the pivot first and then translated, so the translation is
     * measured in unscaled bitmap units; restore removes both transforms before the framework
     * draws anything else.
     */
    protected void onDraw(Canvas canvas) {
        if (canvas != null) {
            canvas.save();
        }

        if (canvas != null) {
            canvas.scale(scale, scale, pivotX, pivotY);
        }

        if (canvas != null) {
            canvas.translate(translateX, translateY);
        }

        Canvas drawingCanvas = this.canvas;
        if (drawingCanvas == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCanvas");
        }
        Paint currentPaint = this.paint;
        if (currentPaint == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPaint");
        }

        // These stroke settings affect only the bitmap draw below, because the SVG render is not
        // given this paint.
        currentPaint.setStrokeWidth(15.0F);
        currentPaint.setStyle(Paint.Style.STROKE);
        SVG svg = this.svgImage;
        if (svg == null) {
            Intrinsics.throwNpe();
        }

        // The SVG is rendered into the off-screen bitmap on every draw, on top of any fills
        // already there, so its outlines stay visible over filled regions.
        svg.renderToCanvas(drawingCanvas);
        if (canvas != null) {
            Bitmap currentBitmap = this.bitmap;
            if (currentBitmap == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mBitmap");
            }

            // The bitmap is drawn at the origin; its on-screen position comes only from the scale
            // and translate applied above.
            canvas.drawBitmap(currentBitmap, 0.0F, 0.0F, currentPaint);
        }

        if (canvas != null) {
            canvas.restore();
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        ScaleGestureDetector detector = this.scaleDetector;
        if (detector != null) {
            detector.onTouchEvent(event);
        }

        if (event == null) {
            Intrinsics.throwNpe();
        }

        // The mask drops the pointer index bits. Other actions, secondary-pointer ones
        // included, reach default without a redraw.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Reverses the draw transform: subtract the pivot, divide by the scale, then
                // subtract the translation and add the pivot back. With pivot (0,0), scale 0.5 and
                // translate (10,20), a touch at (100,60) gives x=200 and y=120, which is pixel
                // (190,100).
                float x = (event.getX() - this.pivotX) / this.scale;
                float y = (event.getY() - this.pivotY) / this.scale;
                lastTouchX = x;
                lastTouchY = y;
                int pixelX = (int) (x - this.translateX + this.pivotX);
                int pixelY = (int) (y - this.translateY + this.pivotY);
                if (bitmap == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mBitmap");
                }
                // A touch beside the picture, once it is panned or zoomed out, has no pixel to fill.
                if (pixelX < 0 || pixelY < 0 || pixelX >= bitmap.getWidth() || pixelY >= bitmap.getHeight()) {
                    break;
                }
                // The fill starts at the touched pixel and takes that pixel's current colour as
                // its target; after break, the invalidate at the end shows the result.
                int tgtcolor = bitmap.getPixel(pixelX, pixelY);
                int fillcolor = Color.GREEN;
                FloodFill filler = new FloodFill(bitmap, tgtcolor, fillcolor);
                filler.fill(pixelX, pixelY);
                break;
            }

            case MotionEvent.ACTION_UP:
                event.getX();
                event.getY();
                // Cleared when the finger lifts; the next down sets both values again before any
                // pan.
                lastTouchX = 0.0F;
                lastTouchY = 0.0F;
                break;

            case MotionEvent.ACTION_MOVE: { // pan unless a scale gesture is in progress
                float x = (event.getX() - this.pivotX) / this.scale;
                float y = (event.getY() - this.pivotY) / this.scale;
                detector = this.scaleDetector;
                if (detector == null) {
                    Intrinsics.throwNpe();
                }

                // The picture is not dragged while a pinch is in progress. lastTouch is still
                // updated below, so the first move after a pinch does not jump by the distance the
                // fingers travelled during it.
                if (!detector.isInProgress()) {
                    // The deltas are in the same scale-divided units as the translation: at scale
                    // 0.5, a 20-pixel finger move adds 40 to translateX, and the canvas scale
                    // turns that back into 20 pixels on screen.
                    float dx = x - this.lastTouchX;
                    float dy = y - this.lastTouchY;
                    this.translateX += dx;
                    this.translateY += dy;
                    this.invalidate();
                }

                this.lastTouchX = x;
                this.lastTouchY = y;
                // Returns early; a pan has already requested its own redraw inside the check
                // above.
                return true;
            }

            default:
                return true;
        }

        // Reached only by a down event (including one outside the bitmap) or an up event that
        // breaks out of the switch.
        invalidate();
        return true;
    }
}
