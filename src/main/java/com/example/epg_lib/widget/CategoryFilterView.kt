package com.example.epg_lib.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * The row of category buttons. Asking it for focus (requestFocus) puts the focus on the chosen
 * category rather than on the first one.
 */
class CategoryFilterView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /** Index of the chosen category button; -1 for none. */
    var selectedIndex: Int = -1
        set(value) {
            field = value
            for (i in 0 until childCount) getChildAt(i).isSelected = i == value
        }

    init {
        orientation = HORIZONTAL
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        val chosen = getChildAt(selectedIndex)
        if (chosen != null && chosen.visibility == VISIBLE && chosen.requestFocus(direction, previouslyFocusedRect)) {
            return true
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }
}
