/*
 * FrameLayout whose owner can take over focus handling. A child-focus listener decides where focus
 * goes when the layout is asked to focus its descendants, and it is told each time a child gains
 * focus. A focus-search listener can choose the next view to focus. Without listeners the layout
 * behaves like a plain FrameLayout.
 */
package com.garledex.lam_dew.source.UI.CustomView;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class CustomFrameLayout extends FrameLayout {

    private OnFocusSearchListener mListener;
    private OnChildFocusListener mOnChildFocusListener;

    /**
     * All constructors chain to the three-argument one; inflation from XML uses the two-argument
     * form.
     */
    public CustomFrameLayout(Context context) {
        this(context, null, 0);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnFocusSearchListener(OnFocusSearchListener listener) {
        this.mListener = listener;
    }

    public void setOnChildFocusListener(OnChildFocusListener listener) {
        this.mOnChildFocusListener = listener;
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction,
                                                  Rect previouslyFocusedRect) {
        // When a child-focus listener is set, its answer fully replaces the default descendant
        // search.
        if (this.mOnChildFocusListener != null)
            return this.mOnChildFocusListener.onRequestFocusInDescendants(direction, previouslyFocusedRect);
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        if (this.mListener != null) {
            // A null result means the listener has no preference, and the default search decides.
            View view = this.mListener.onFocusSearch(focused, direction);
            if (view != null)
                return view;
        }
        return super.focusSearch(focused, direction);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // super runs first, so the focus change is recorded before the listener reacts to it.
        super.requestChildFocus(child, focused);

        if (this.mOnChildFocusListener != null)
            this.mOnChildFocusListener.onRequestChildFocus(child, focused);
    }

    public interface OnChildFocusListener {
        boolean onRequestFocusInDescendants(int direction,
                                            Rect previouslyFocusedRect);

        void onRequestChildFocus(View child, View focused);
    }

    public interface OnFocusSearchListener {
        View onFocusSearch(View focused, int direction);
    }
}
