/*
 * Draws one row of a number wheel. It looks up the row's number by index, compares it with the
 * value currently held in centerDelegate, and shows the formatted number centered in a full-width
 * box of height itemHeight. The matching row is drawn larger, semibold and in the primary color,
 * and every other row uses the muted onSurfaceVariant color. Because centerDelegate.value is read
 * during composition, rows recompose when the centered value changes.
 */
package com.teltelio.alarm.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

private class NumberWheelItemContent(
    private val items: List<Int>,
    private val itemHeight: Dp,
    private val centerDelegate: State<Int>,
    private val format: (Int) -> String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, intrinsicIndex: Int) {
        // intrinsicIndex must lie within items, or this lookup throws.
        val itemValue = items[intrinsicIndex]
        // Rows are compared by value, not by position, so if items holds duplicates every copy
        // equal to the center is highlighted.
        val selected = itemValue == centerDelegate.value
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(itemHeight),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = format(itemValue),
                color = if (selected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                fontSize = if (selected) 38.sp else 26.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                textAlign = TextAlign.Center
            )
        }
    }
}
