/*
 * Supplies the content type for each index as null, so every row shares one content type.
 */
package com.teltelio.alarm.ui.components

private class NumberWheelContentTypeLambda(
    private val items: List<Int>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The value read here is discarded, but an index outside items still throws.
        items[index]
        return null
    }
}
