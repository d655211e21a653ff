/*
 * Turns each false in a Boolean flow into an onSettled call, passing the value centerDelegate
 * holds at that moment.
 */
package com.teltelio.alarm.ui.components

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

// Reports the centered value once scrolling has stopped
private class NumberWheelSettledCollector(
    private val onSettled: (Int) -> Unit,
    private val centerDelegate: State<Int>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // True values are ignored, and each repeated false reports again.
        if (!value) {
            onSettled(centerDelegate.value)
        }
    }
}
