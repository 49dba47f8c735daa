package com.example.epg_lib.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.HorizontalScrollView

/**
 * A horizontal scroller for one strip of the time line (the hour ruler or one channel row).
 *
 * The guide keeps every strip at the same offset: a scroll made here (a swipe, or focus moving to
 * a programme out of view) is reported to [onTimelineScrolled], and the guide moves the other
 * strips with [syncTo], which does not report back. An offset given before the strip is laid out
 * is applied after its layout.
 */
class TimelineScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr) {

    /** Called with this view and its new offset after a scroll not made by [syncTo]. */
    var onTimelineScrolled: ((TimelineScrollView, Int) -> Unit)? = null

    private var syncing = false
    private var pendingScrollX = NO_PENDING

    init {
        // The strip itself never takes focus; its programmes do.
        isFocusable = false
        isHorizontalScrollBarEnabled = false
        isFillViewport = false
    }

    /** Moves to [x] without reporting it; waits for the layout when the content is not measured. */
    fun syncTo(x: Int) {
        if (width == 0 || isLayoutRequested || getChildAt(0)?.isLayoutRequested == true) {
            pendingScrollX = x
            return
        }
        pendingScrollX = NO_PENDING
        if (x != scrollX) scrollSilently(x)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (pendingScrollX != NO_PENDING) {
            val x = pendingScrollX
            pendingScrollX = NO_PENDING
            scrollSilently(x)
        }
    }

    private fun scrollSilently(x: Int) {
        syncing = true
        try {
            scrollTo(x, 0)
        } finally {
            syncing = false
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (!syncing) onTimelineScrolled?.invoke(this, l)
    }

    /**
     * A focused programme that is already well in view does not move the time line: a long
     * programme that began earlier keeps the current hour in view instead of jumping to its start.
     */
    override fun computeScrollDeltaToGetChildRectOnScreen(rect: Rect): Int {
        val screenLeft = scrollX
        val screenRight = screenLeft + width - paddingLeft - paddingRight
        val visible = minOf(rect.right, screenRight) - maxOf(rect.left, screenLeft)
        val enough = minOf(rect.width(), (screenRight - screenLeft) / 4)
        if (visible > 0 && visible >= enough) return 0
        return super.computeScrollDeltaToGetChildRectOnScreen(rect)
    }

    private companion object {
        private const val NO_PENDING = Int.MIN_VALUE
    }
}
