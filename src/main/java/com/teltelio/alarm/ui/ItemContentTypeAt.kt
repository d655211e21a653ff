/*
 * Maps an index to contentType(items[index]), so a per-item function answers lookups by position.
 */
package com.teltelio.alarm.ui

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
