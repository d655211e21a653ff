/*
 * Wraps a key function taking index and value so it can be called with just an index, reading the
 * value from items.
 */
package com.teltelio.alarm.ui.components

private class NumberWheelKeyLambda(
    private val key: (Int, Int) -> Any?,
    private val items: List<Int>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
