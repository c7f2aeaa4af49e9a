/*
 * Sends a throwable to Android's error log under one fixed tag.
 */
package com.zoho.livechat.android.utils

import android.util.Log

object LiveChatUtil {

    private const val TAG = "LiveChatUtil"

    // Writes the throwable and its stack trace to Android's log.
    @JvmStatic
    fun log(throwable: Throwable) {
        Log.e(TAG, throwable.toString(), throwable)
    }
}
