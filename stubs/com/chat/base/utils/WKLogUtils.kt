// Stand-in for the chat app's own logger module, which no registry serves: the two calls that
// JsResponse and WeChatManager make, written to android.util.Log.
package com.chat.base.utils

import android.util.Log

object WKLogUtils {
    private const val TAG = "WKLogUtils"

    @JvmStatic
    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    @JvmStatic
    fun e(tag: String, msg: String, throwable: Throwable) {
        Log.e(tag, msg, throwable)
    }
}
