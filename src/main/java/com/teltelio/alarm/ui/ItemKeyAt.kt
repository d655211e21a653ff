/*
 * Maps an index to keyOf(items[index]), and an index outside items throws.
 */
package com.teltelio.alarm.ui

private class ItemKeyAt(
    private val keyOf: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return keyOf(items[index])
    }
}
