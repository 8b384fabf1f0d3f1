/*
 * Passes every touch to one GestureDetector. Its fling callback measures the movement from start
 * to end and calls the matching open method, which a subclass overrides to react.
 */
package app.vocab

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Touch listener that turns a sideways fling into onSwipeLeft or onSwipeRight (ReviewWordsForm
 * flips its word cards with it). A fling counts when it runs more sideways than up or down, over
 * at least 100 px and at 100 px/s or faster. Touches are not consumed, so the view still gets them.
 */
open class SwipeListener(context: Context) : View.OnTouchListener {
    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // onTouch returns whatever the detector returns. Returning true for the down event is what
        // makes the view keep delivering the rest of the gesture here.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // The detector can pass a null start event. Without it there is no distance to
            // measure, so the fling is not treated as a swipe.
            if (e1 == null) return false
            val dx = e2.x - e1.x
            if (abs(dx) <= abs(e2.y - e1.y) || abs(dx) < SWIPE_DISTANCE || abs(velocityX) < SWIPE_VELOCITY) return false
            // For example, moving from x 50 to x 250 while y moves 40 gives dx 200, which beats
            // the vertical move and 100 px, so onSwipeRight runs if the speed reaches 100 px/s.
            if (dx > 0) onSwipeRight() else onSwipeLeft()
            return true
        }
    })

    override fun onTouch(view: View, event: MotionEvent): Boolean = detector.onTouchEvent(event)

    open fun onSwipeLeft() {}

    open fun onSwipeRight() {}

    private companion object {
        const val SWIPE_DISTANCE = 100
        const val SWIPE_VELOCITY = 100
    }
}
