/*
 * A nullable-receiver check usable on any value, including null.
 */
package com.zoho.salesiqembed.ktx

internal fun Any?.isNotNull(): Boolean {
    return this != null
}
