/*
 * Reads a value from the context's theme, so the result follows whatever theme the context has
 * applied.
 */
package com.zoho.livechat.android.utils

import android.content.Context
import android.util.TypedValue

object ResourceUtil {

    // The colour that the attribute resolves to in the context's theme, or 0 where it has none.
    @JvmStatic
    fun getColorAttribute(context: Context, attribute: Int): Int {
        val typedValue = TypedValue()
        // Passing true resolves references, so data holds the final colour rather than the id of
        // another resource.
        context.theme.resolveAttribute(attribute, typedValue, true)
        return typedValue.data
    }
}
