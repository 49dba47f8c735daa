/*
 * Handler base that holds its target only through a weak reference and passes each message, with
 * the target, to a subclass hook; messages that arrive after the target is collected are dropped.
 */
package com.example.epg_lib.util

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.lang.ref.WeakReference

abstract class WeakHandler<T> : Handler {
    private val mRef: WeakReference<T>

    constructor(looper: Looper, ref: T) : super(looper) {
        mRef = WeakReference<T>(ref)
    }

    constructor(ref: T) {
        mRef = WeakReference<T>(ref)
    }

    override fun handleMessage(msg: Message) {
        val referent = mRef.get()
        if (referent != null) {
            handleMessage(msg, referent)
        }
    }

    protected abstract fun handleMessage(msg: Message, referent: T)
}
