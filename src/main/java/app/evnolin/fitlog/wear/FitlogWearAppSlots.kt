/*
 * Holds reusable Compose content as top-level lambda values, so each one is created once and
 * callers that pass it receive the same instance on every recomposition. The plain () -> Unit
 * values draw screen-wide decoration: a vignette fading the top and bottom edges, or the TimeText
 * clock. The BoxScope receivers draw one rounded Material icon each, as chip or button content.
 */
package app.evnolin.fitlog.wear

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.FitnessCenter
import androidx.compose.material.icons.rounded.List
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.Icon
import androidx.wear.compose.material.TimeText
import androidx.wear.compose.material.Vignette
import androidx.wear.compose.material.VignettePosition

/**
 * TopAndBottom fades both edges rather than only one.
 */
internal val vignette: @Composable () -> Unit = {
    Vignette(vignettePosition = VignettePosition.TopAndBottom)
}

internal val timeText: @Composable () -> Unit = {
    TimeText()
}

/**
 * The 16.dp size is below the default Icon size, so the glyph fits a compact chip.
 */
internal val compactChipRefresh: @Composable BoxScope.() -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Refresh,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
}

/**
 * No modifier, so the icon keeps the default size that Icon applies.
 */
internal val chipPlay: @Composable BoxScope.() -> Unit = {
    Icon(imageVector = Icons.Rounded.PlayArrow, contentDescription = null)
}

/**
 * buttonAdd draws the same icon at a fixed 18.dp size.
 */
internal val chipAdd: @Composable BoxScope.() -> Unit = {
    Icon(imageVector = Icons.Rounded.Add, contentDescription = null)
}

internal val chipStop: @Composable BoxScope.() -> Unit = {
    Icon(imageVector = Icons.Rounded.Stop, contentDescription = null)
}

/**
 * Tinted with Emerald instead of the inherited content color, unlike chipCheck.
 */
internal val chipCheckEmerald: @Composable BoxScope.() -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Check,
        contentDescription = null,
        tint = Emerald,
    )
}

/**
 * Shares the Emerald tint with chipCheckEmerald.
 */
internal val chipFitness: @Composable BoxScope.() -> Unit = {
    Icon(
        imageVector = Icons.Rounded.FitnessCenter,
        contentDescription = null,
        tint = Emerald,
    )
}

/**
 * Same Check icon as chipCheckEmerald but untinted, so swapping the two changes the colour.
 */
internal val chipCheck: @Composable BoxScope.() -> Unit = {
    Icon(imageVector = Icons.Rounded.Check, contentDescription = null)
}

internal val compactChipList: @Composable BoxScope.() -> Unit = {
    Icon(
        imageVector = Icons.Rounded.List,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
}

/**
 * 18.dp sits between the compact 16.dp icons and the default size, and buttonAdd uses the same
 * value so the pair matches.
 */
internal val buttonRemove: @Composable BoxScope.() -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Remove,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

internal val buttonAdd: @Composable BoxScope.() -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Add,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

/**
 * Same 16.dp size as compactChipRefresh and compactChipList.
 */
internal val compactChipCheck: @Composable BoxScope.() -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Check,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
}
