/*
 * Checks PaintView's tap-to-fill and drag-to-pan by rendering the view into a 300 px bitmap and
 * reading pixels. screen() lays the view out and draws it, and must run once before any touch so
 * the view has a size. tap() sends a down and an up, then idles the main looper so work the view
 * posted runs before the next screen(). Pixels are read at screen points that fall on known parts
 * of the house.
 */
package com.ixtebex.spanishforkid

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * PaintView as a layout would inflate it. svg1.svg is a house outline (viewBox 100) drawn into the
 * 600 px bitmap, which the view shows at scale 0.5: picture point (px, py) is on screen at (3 px, 3 py).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaintViewTest {
    /**
     * Colour a tap fills a region with.
     */
    private val green = 0xFF00FF00.toInt()
    /**
     * Colour of regions not yet filled.
     */
    private val yellow = 0xFFFFFF00.toInt()
    /**
     * Colour of the outline lines.
     */
    private val black = 0xFF000000.toInt()
    private val view = PaintView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build())

    private fun screen(): Bitmap {
        // Lays the view out at 300 by 300 on every call, so each render uses the same size.
        view.layout(0, 0, 300, 300)
        val shown = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shown))
        return shown
    }

    private fun tap(x: Float, y: Float) {
        // A down then an up at the same point, 10 ms apart with no move between, so the view reads
        // it as a tap and not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0L, 10L, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tapFillsTheRegionItHitsAndNotItsNeighbour() {
        screen()
        tap(90f, 240f) // the wall, left of the door
        val shown = screen()
        // Screen point (90, 240) is picture point (30, 80). The fill also reaches (210, 240) past
        // the door, so the wall is one region around the door.
        assertEquals(green, shown.getPixel(90, 240))
        assertEquals(green, shown.getPixel(210, 240)) // the wall, right of the door
        assertEquals(yellow, shown.getPixel(150, 105)) // the roof
        assertEquals(yellow, shown.getPixel(150, 240)) // the door
        assertEquals(yellow, shown.getPixel(96, 180)) // the window
        assertEquals(yellow, shown.getPixel(15, 15)) // the sky
    }

    @Test
    fun tapOnALineFillsNoRegionAndTheLineStays() {
        screen()
        tap(60f, 210f) // the wall's left edge
        val shown = screen()
        // Screen point (60, 210) is picture point (20, 70), on the line. The line stays black and
        // neither side of it fills.
        assertEquals(black, shown.getPixel(60, 210))
        assertEquals(yellow, shown.getPixel(90, 240)) // the wall
        assertEquals(yellow, shown.getPixel(30, 210)) // the sky
    }

    @Test
    fun dragPansThePicture() {
        screen()
        view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 90f, 240f, 0)) // fills the wall
        // The down has already filled the wall; this 30 px move to the right then pans the
        // picture.
        view.dispatchTouchEvent(MotionEvent.obtain(0L, 10L, MotionEvent.ACTION_MOVE, 120f, 240f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0L, 20L, MotionEvent.ACTION_UP, 120f, 240f, 0))
        val shown = screen()
        assertEquals(green, shown.getPixel(120, 240)) // the wall followed the finger
        // Pixel value 0 is fully transparent. After a 30 px pan, screen x from 0 to 29 lies left
        // of the picture, and x = 15 falls in that strip.
        assertEquals(0, shown.getPixel(15, 240)) // left of the picture, moved 30 px right
        tap(15f, 240f) // there is nothing to fill there
    }
}
