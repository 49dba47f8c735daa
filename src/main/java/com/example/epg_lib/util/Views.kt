package com.example.epg_lib.util

import android.view.View

/** The view with [id] under this one; a missing view is a broken layout, so it throws. */
internal fun <V : View> View.requireChild(id: Int): V =
    findViewById<V>(id) ?: throw IllegalStateException("Layout has no view with id 0x" + Integer.toHexString(id))
