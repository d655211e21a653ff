/*
 * Compose widgets for settings-style screens: a page header, group labels and rounded cards, an
 * animated toggle, a small two-glyph badge, an hour and minute scroll wheel, and a pulsing ring.
 * Most are stateless and only draw what the caller passes in. The switch reports the inverted
 * value and changes only when the caller passes the new value back. TimeWheelPicker keeps the
 * latest hour and minute locally. Each NumberWheel owns its scroll state and reports the centred
 * value whenever scrolling stops, and the picker forwards that as an hour and minute pair.
 */
package com.teltelio.alarm.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ScreenHeader(title: String, subtitle: String? = null) {
    Column(
        modifier = Modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp, bottom = 6.dp),
    ) {
        Text(title, style = MaterialTheme.typography.headlineLarge)
        // The spacer and second line are added only for a non-null subtitle, so a header with just
        // a title has no gap below it.
        if (subtitle != null) {
            Spacer(Modifier.height(4.dp))
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun GroupLabel(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(start = 28.dp, top = 18.dp, bottom = 6.dp),
    )
}

@Composable
fun GroupCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Zero tonal elevation keeps the card in the plain surface colour, and the 6 dp vertical
    // padding sits between the 26 dp corners and the first and last rows.
    Surface(
        modifier = modifier.fillMaxWidth(),
        tonalElevation = 0.dp,
        color = MaterialTheme.colorScheme.surface,
        shape = RoundedCornerShape(26.dp),
    ) {
        Column(Modifier.padding(vertical = 6.dp)) { content() }
    }
}

@Composable
fun OneUiSwitch(checked: Boolean, modifier: Modifier = Modifier, onCheckedChange: (Boolean) -> Unit) {
    // With the switch off, the track is transparent, so only the border and the grey thumb show.
    val track by animateColorAsState(
        targetValue = if (checked) MaterialTheme.colorScheme.primary else Color.Transparent,
        animationSpec = tween(150), label = "track",
    )
    // The thumb grows from 20 to 24 dp as it slides from 5 to 28 dp. When on, 28 + 24 = 52 dp of
    // the 54 dp track is used. The 0.5 damping makes both springs overshoot slightly.
    val thumb by animateDpAsState(
        targetValue = if (checked) 24.dp else 20.dp,
        animationSpec = spring(dampingRatio = 0.5f), label = "thumbSize",
    )
    val offset by animateDpAsState(
        targetValue = if (checked) 28.dp else 5.dp,
        animationSpec = spring(dampingRatio = 0.5f), label = "thumbStart",
    )
    val border = if (checked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f)
    // A click only calls back with the opposite of checked, so the switch flips only when the
    // caller feeds the new value back in.
    Box(
        modifier
            .width(54.dp)
            .height(32.dp)
            .clip(CircleShape)
            .background(track)
            .border(2.dp, border, CircleShape)
            .clickable(role = Role.Switch) { onCheckedChange(!checked) },
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = offset)
                .size(thumb)
                .clip(CircleShape)
                .background(if (checked) Color.White else MaterialTheme.colorScheme.onSurfaceVariant),
        )
    }
}

@Composable
fun OffWorkBadge(isRest: Boolean, modifier: Modifier = Modifier, size: Dp = 22.dp, textSize: Int = 11) {
    val bg = if (isRest) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.primary
    // RoundedCornerShape(50) rounds the corners at 50 percent, which makes the square badge a
    // circle.
    Box(
        modifier
            .size(size)
            .clip(RoundedCornerShape(50))
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        Text(if (isRest) "休" else "班", color = Color.White, fontSize = textSize.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 与 OffWorkBadge 同色的小圆点:休为 tertiary,班为 primary。 */
@Composable
fun OffWorkDot(isOff: Boolean, modifier: Modifier = Modifier) {
    Box(modifier.clip(CircleShape).background(if (isOff) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.primary))
}

@Composable
fun TimeWheelPicker(hour: Int, minute: Int, modifier: Modifier = Modifier, onSettled: (Int, Int) -> Unit) {
    // h and m are seeded once from the arguments and are not keyed to them. Each wheel callback
    // therefore pairs its new value with the last value known for the other column.
    var h by remember { mutableIntStateOf(hour) }
    var m by remember { mutableIntStateOf(minute) }
    Row(modifier, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // Settling the hour wheel on 7 while m is 30 calls onSettled(7, 30).
        NumberWheel(24, hour, { "%02d".format(it) }, Modifier.weight(1f)) { h = it; onSettled(h, m) }
        Text(":", color = MaterialTheme.colorScheme.onSurface, fontSize = 40.sp, fontWeight = FontWeight.Bold)
        NumberWheel(60, minute, { "%02d".format(it) }, Modifier.weight(1f)) { m = it; onSettled(h, m) }
    }
}

@Composable
private fun NumberWheel(count: Int, initial: Int, format: (Int) -> String, modifier: Modifier = Modifier, onSettled: (Int) -> Unit) {
    val rowHeight = 52.dp
    // The values repeat seven times so the wheel can start in the middle and feel endless.
    val state = rememberLazyListState(initialFirstVisibleItemIndex = count * 3 + initial)
    // The double modulo maps any index into 0 until count, so 193 becomes 13. derivedStateOf makes
    // readers recompose only when this wrapped value changes.
    val center by remember { derivedStateOf { ((state.firstVisibleItemIndex % count) + count) % count } }
    // snapshotFlow also emits the initial false, so onSettled fires once with the starting value
    // on first launch, and again every time a scroll or fling ends.
    LaunchedEffect(state) {
        snapshotFlow { state.isScrollInProgress }.collect {
            if (!it) onSettled(center)
        }
    }
    Box(modifier) {
        // The list is five rows tall with two rows of padding above and below, so any row, even
        // the first or last, can rest in the middle slot. Snap fling stops scrolling on row
        // boundaries.
        LazyColumn(
            state = state,
            modifier = Modifier.height(rowHeight * 5),
            contentPadding = PaddingValues(vertical = rowHeight * 2),
            flingBehavior = rememberSnapFlingBehavior(lazyListState = state),
        ) {
            // Highlighting compares values, not indices, so every copy of the centred value is
            // styled. With 24 or 60 values and five rows on screen, only one copy is ever visible.
            itemsIndexed(List(count * 7) { it % count }) { _, v ->
                val selected = v == center
                Box(Modifier.fillMaxWidth().height(rowHeight), contentAlignment = Alignment.Center) {
                    Text(
                        format(v),
                        fontSize = if (selected) 28.sp else 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (selected) MaterialTheme.colorScheme.onSurface else Color.Gray,
                    )
                }
            }
        }
        // These two-row gradients are drawn after the list, so they sit on top and fade the outer
        // rows into the background colour.
        Box(Modifier.align(Alignment.TopCenter).fillMaxWidth().height(rowHeight * 2).background(
            Brush.verticalGradient(listOf(MaterialTheme.colorScheme.background, Color.Transparent)),
        ))
        Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(rowHeight * 2).background(
            Brush.verticalGradient(listOf(Color.Transparent, MaterialTheme.colorScheme.background)),
        ))
    }
}

@Composable
fun PulsingHalo(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val transition = rememberInfiniteTransition(label = "halo")
    // Scale and alpha share one 1700 ms linear cycle, so the ring grows from 1 to 1.4 while fading
    // from 0.4 to 0, then snaps back and starts again.
    val scale by transition.animateFloat(
        1f, 1.4f,
        infiniteRepeatable(tween(1700, easing = LinearEasing), RepeatMode.Restart),
        label = "scale",
    )
    val alpha by transition.animateFloat(
        0.4f, 0f,
        infiniteRepeatable(tween(1700, easing = LinearEasing), RepeatMode.Restart),
        label = "alpha",
    )
    Box(modifier, contentAlignment = Alignment.Center) {
        // matchParentSize gives the ring the size of the content without enlarging the layout, and
        // scale only changes drawing, so the growing ring never shifts nearby items.
        Box(
            Modifier
                .matchParentSize()
                .scale(scale)
                .alpha(alpha)
                .border(2.dp, Color.White, CircleShape),
        )
        // Content is added after the ring, so it is drawn on top of it.
        content()
    }
}
