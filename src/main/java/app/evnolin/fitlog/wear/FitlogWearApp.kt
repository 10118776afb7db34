/*
 * The watch app's screens. It follows the repository's snapshot, busy flag, local error and toast
 * and the tracker's live metrics, and moves between the WearScreen destinations: the overview
 * (signed out, no workout, or the active workout), the favorites picker, the exercise logger with
 * its weight adjuster, and the finish confirmation. Screens other than the overview need an active
 * workout and fall back to the overview without one. While a command is busy, actions are off.
 */
package app.evnolin.fitlog.wear

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.ScalingLazyListScope
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.ChipDefaults
import androidx.wear.compose.material.CompactChip
import androidx.wear.compose.material.ListHeader
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material.Text
import app.evnolin.fitlog.wear.shared.WearWorkoutExercise
import app.evnolin.fitlog.wear.shared.WearWorkoutSnapshot
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Shared with FavoriteStatusLabel, ExerciseSummaryChip and the icon slots, so changing it
 * recolours the active status, highlighted chips and the emerald icons together.
 */
internal val Emerald = Color(0xFF34D399)
internal val TextSecondary = Color(0xFFB8C0CC)
internal val SurfaceCard = Color(0xFF202A36)

/**
 * The weight stepper moves by this amount, for example 20.0 to 22.5 or 17.5; a decrease from 1.0
 * would give -1.5 and is clamped to 0.0.
 */
private const val WEIGHT_STEP_KG = 2.5
/**
 * Used as the initial reps draft and whenever the opened exercise has no suggested repetitions.
 */
private const val DEFAULT_REPS = 10

/**
 * Holds the screen and the set drafts as local state, and hands suspend work to act so that the
 * chips' click handlers return at once.
 */
@Composable
fun FitlogWearApp(onRequestPermissions: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each collectAsState recomposes this function whenever its flow emits, so every screen below
    // always draws the latest repository and tracker values.
    val snapshot by WearStateRepository.snapshot.collectAsState()
    val busy by WearStateRepository.busy.collectAsState()
    val localError by WearStateRepository.localError.collectAsState()
    val toast by WearStateRepository.toast.collectAsState()
    val metrics by WearExerciseTracker.metrics.collectAsState()
    // Chosen again on every composition, so a language change in the snapshot relabels the open
    // screen without leaving it.
    val strings = FitlogWearStrings.forLanguage(snapshot.language)
    var screen by remember { mutableStateOf<WearScreen>(WearScreen.Overview) }
    // The drafts live here rather than in ExerciseLogger, so they survive the trip to the weight
    // adjuster and back, which swaps the composable being shown.
    val draftWeightKg = remember { mutableDoubleStateOf(0.0) }
    val draftReps = remember { mutableIntStateOf(DEFAULT_REPS) }
    // A local error takes precedence over the snapshot's error; only one of them is shown at a
    // time.
    val error = localError ?: snapshot.error
    // screen itself is not reset when the workout ends, so if a workout becomes active again the
    // last chosen screen reappears instead of the overview.
    val current = if (snapshot.hasActiveWorkout) screen else WearScreen.Overview

    // Launches on the composition's coroutine scope, so the work is cancelled if FitlogWearApp
    // leaves composition; act itself does not check busy, and the chips' enabled flags guard
    // against double taps.
    fun act(action: suspend () -> Unit) {
        scope.launch { action() }
    }

    // The drafts start from the exercise's suggestion (its last set, or the previous workout's).
    fun openLogger(exerciseId: Long) {
        // Reads the repository's value at call time rather than the snapshot captured by this
        // composition, so when called after a suspend action it sees whatever the repository holds
        // by then.
        val exercise = findExercise(WearStateRepository.snapshot.value, exerciseId)
        // With no matching exercise the drafts fall back to 0.0 kg and DEFAULT_REPS.
        draftWeightKg.doubleValue = exercise?.suggestedWeightKg ?: 0.0
        draftReps.intValue = exercise?.suggestedRepetitions ?: DEFAULT_REPS
        screen = WearScreen.ExerciseLogger(exerciseId)
    }

    // Both steps run in one coroutine, so the logger opens only after selectExerciseAction
    // returns; if that call throws, the screen does not change.
    val selectFavorite: (Long) -> Unit = { id ->
        act {
            selectExerciseAction(context, id)
            openLogger(id)
        }
    }

    // Restarts whenever toast changes; a null toast shows nothing, and a shown message is cleared
    // from the repository right after.
    LaunchedEffect(toast) {
        toast?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            WearStateRepository.clearToast()
        }
    }
    // Disabled on the overview, so back there falls through to the activity's default; from the
    // weight adjuster it returns to the same exercise's logger, and from any other screen to the
    // overview.
    BackHandler(enabled = current != WearScreen.Overview) {
        screen = (current as? WearScreen.WeightAdjust)?.let { WearScreen.ExerciseLogger(it.exerciseId) }
            ?: WearScreen.Overview
    }

    MaterialTheme {
        when (val destination = current) {
            // current is already Overview when there is no workout, so this check picks between
            // the active overview and the signed-out or idle list.
            WearScreen.Overview -> if (snapshot.hasActiveWorkout) {
                ActiveOverview(
                    snapshot, metrics, strings, busy, error,
                    onRequestPermissions = onRequestPermissions,
                    onOpenExercise = { openLogger(it.exerciseId) },
                    onChooseExercise = { screen = WearScreen.Favorites },
                    onFinish = { screen = WearScreen.FinishConfirm },
                )
            } else {
                Scaffold(vignette = vignette, timeText = timeText) {
                    ScalingLazyColumn(modifier = Modifier.fillMaxSize()) {
                        errorItem(error)
                        // Signed out, the list holds only the message and the refresh chip; start
                        // and favorites need a signed-in snapshot.
                        if (!snapshot.signedIn) {
                            item { Text(strings.signInOnPhone, textAlign = TextAlign.Center) }
                        } else {
                            item {
                                ActionChip(strings.startWorkout, chipPlay, enabled = !busy) { act { startWorkoutAction(context) } }
                            }
                            item { ListHeader { Text(strings.favoritesTitle) } }
                            if (snapshot.favorites.isEmpty()) {
                                item { Text(strings.noFavorites, color = TextSecondary) }
                            }
                            // Keys are favorite ids, and a lazy list requires unique keys, so
                            // duplicate favorite ids would make it throw.
                            items(snapshot.favorites.size, key = { snapshot.favorites[it].id }) { index ->
                                val favorite = snapshot.favorites[index]
                                Chip(
                                    onClick = remember(selectFavorite, favorite) { FavoriteSelectAction(selectFavorite, favorite) },
                                    label = { FavoriteTitleLabel(favorite)(this) },
                                    enabled = !busy,
                                    colors = ChipDefaults.secondaryChipColors(backgroundColor = SurfaceCard),
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                        // The refresh chip is added for signed-in and signed-out users alike.
                        item {
                            CompactChip(
                                onClick = { act { requestSyncAction(context) } },
                                label = { Text(strings.refresh) },
                                icon = compactChipRefresh,
                                enabled = !busy,
                            )
                        }
                    }
                }
            }
            WearScreen.Favorites -> Scaffold(vignette = vignette, timeText = timeText) {
                val favorites = snapshot.favorites
                // associateBy keeps the last entry for a repeated exerciseId, so the picker sees
                // one exercise per id.
                val picker = FavoritesPickerItem(
                    favorites,
                    snapshot.exercises.associateBy { it.exerciseId },
                    strings,
                    busy,
                    onSelectFavorite = { selectFavorite(it.id) },
                )
                ScalingLazyColumn(modifier = Modifier.fillMaxSize()) {
                    item { ListHeader { Text(strings.favoritesTitle) } }
                    errorItem(error)
                    if (favorites.isEmpty()) {
                        item { Text(strings.noFavorites, color = TextSecondary) }
                    }
                    items(
                        favorites.size,
                        key = ListItemKey({ it.id }, favorites),
                    ) { index -> picker(this, index) }
                }
            }
            is WearScreen.ExerciseLogger -> ExerciseLogger(
                findExercise(snapshot, destination.exerciseId), destination.exerciseId, strings, busy, error,
                draftWeightKg, draftReps,
                onAdjustWeight = { screen = WearScreen.WeightAdjust(destination.exerciseId) },
                onSwitchExercise = { screen = WearScreen.Overview },
                act = ::act,
            )
            is WearScreen.WeightAdjust -> Scaffold(vignette = vignette, timeText = timeText) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(strings.weightTitle)
                    // Edits the shared draft directly, so the logger's weight chip shows the new
                    // value as soon as Done returns there.
                    Stepper(
                        text = formatKg(draftWeightKg.doubleValue),
                        onDecrease = { draftWeightKg.doubleValue = (draftWeightKg.doubleValue - WEIGHT_STEP_KG).coerceAtLeast(0.0) },
                        onIncrease = { draftWeightKg.doubleValue += WEIGHT_STEP_KG },
                    )
                    CompactChip(
                        onClick = { screen = WearScreen.ExerciseLogger(destination.exerciseId) },
                        label = { Text(strings.done) },
                        icon = compactChipCheck,
                    )
                }
            }
            WearScreen.FinishConfirm -> Scaffold(vignette = vignette, timeText = timeText) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(strings.finishConfirmTitle, textAlign = TextAlign.Center)
                    // The screen returns to the overview only after finishWorkoutAction returns,
                    // and stays here if it throws.
                    ActionChip(strings.finishWorkout, icon = null, enabled = !busy) {
                        act {
                            finishWorkoutAction(context)
                            screen = WearScreen.Overview
                        }
                    }
                    // Cancel is not disabled while busy, so the user can always leave this screen.
                    ActionChip(strings.cancel, icon = null, secondary = true) { screen = WearScreen.Overview }
                }
            }
        }
    }
}

@Composable
private fun ActiveOverview(
    snapshot: WearWorkoutSnapshot,
    metrics: LiveExerciseMetrics,
    strings: FitlogWearStrings,
    busy: Boolean,
    error: String?,
    onRequestPermissions: () -> Unit,
    onOpenExercise: (WearWorkoutExercise) -> Unit,
    onChooseExercise: () -> Unit,
    onFinish: () -> Unit,
) {
    // Any status other than Active or Completed counts as pending, so each exercise lands in
    // exactly one of the three groups, shown in the order active, pending, completed.
    val active = snapshot.exercises.filter { it.status == "Active" }
    val pending = snapshot.exercises.filter { it.status != "Active" && it.status != "Completed" }
    val completed = snapshot.exercises.filter { it.status == "Completed" }
    // Keys on id rather than exerciseId, since exerciseId can repeat in the exercise list, as
    // findExercise allows.
    val exerciseKey: (WearWorkoutExercise) -> Any = { it.id }
    Scaffold(vignette = vignette, timeText = timeText) {
        ScalingLazyColumn(modifier = Modifier.fillMaxSize()) {
            item { ListHeader { Text(strings.workoutActive, color = Emerald) } }
            item {
                // Heart rate and calories come from the watch's sensors; without their
                // permissions the chip asks for them.
                Chip(
                    onClick = if (metrics.missingPermissions) onRequestPermissions else ({}),
                    label = {
                        Text(if (metrics.missingPermissions) "♥ ?" else "♥ ${metrics.currentHeartRateBpm ?: "--"} bpm")
                    },
                    secondaryLabel = {
                        Text(
                            listOfNotNull(
                                metrics.avgHeartRateBpm?.let { "Ø $it" },
                                metrics.maxHeartRateBpm?.let { "max $it" },
                                metrics.totalCalories?.let { "${it.roundToInt()} kcal" },
                            ).joinToString(" · "),
                            color = TextSecondary,
                        )
                    },
                    icon = chipFitness,
                    colors = ChipDefaults.secondaryChipColors(backgroundColor = SurfaceCard),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            errorItem(error)
            if (active.isNotEmpty()) {
                item { ListHeader { Text(strings.activeLabel) } }
                // One item renderer per group, built once in the list scope; the index passed by
                // items selects the exercise within that group's own list.
                val item = ActiveOverviewExerciseItem(active, strings, highlight = true, onOpenExercise)
                items(active.size, key = ListItemKey(exerciseKey, active)) { item(this, it) }
            }
            if (pending.isNotEmpty()) {
                item { ListHeader { Text(strings.pendingLabel) } }
                val item = ActiveOverviewExerciseItem(pending, strings, highlight = false, onOpenExercise)
                items(pending.size, key = ListItemKey(exerciseKey, pending)) { item(this, it) }
            }
            if (completed.isNotEmpty()) {
                item { ListHeader { Text(strings.completedLabel) } }
                val item = ActiveOverviewExerciseItem(completed, strings, highlight = false, onOpenExercise)
                items(completed.size, key = ListItemKey(exerciseKey, completed)) { item(this, it) }
            }
            item { ActionChip(strings.chooseExercise, chipAdd, enabled = !busy, onClick = onChooseExercise) }
            item { ActionChip(strings.finishWorkout, chipStop, enabled = !busy, secondary = true, onClick = onFinish) }
        }
    }
}

@Composable
private fun ExerciseLogger(
    exercise: WearWorkoutExercise?,
    exerciseId: Long,
    strings: FitlogWearStrings,
    busy: Boolean,
    error: String?,
    draftWeightKg: MutableDoubleState,
    draftReps: MutableIntState,
    onAdjustWeight: () -> Unit,
    onSwitchExercise: () -> Unit,
    act: (suspend () -> Unit) -> Unit,
) {
    val context = LocalContext.current
    Scaffold(vignette = vignette, timeText = timeText) {
        ScalingLazyColumn(modifier = Modifier.fillMaxSize()) {
            // Without a matching exercise the header falls back to the numeric id.
            item { ListHeader { Text(exercise?.name ?: "#$exerciseId", textAlign = TextAlign.Center) } }
            errorItem(error)
            item {
                val last = exercise?.sets?.lastOrNull()
                // For example, three sets whose last was 20.0 kg × 8 read as lastSetPrefix, then
                // "20 kg × 8 · 3" and setsLong.
                Text(
                    if (last == null) {
                        strings.noSetsYet
                    } else {
                        "${strings.lastSetPrefix}: ${formatKg(last.weightKg)} × ${last.repetitions} · " +
                            "${exercise.sets.size} ${strings.setsLong}"
                    },
                    color = TextSecondary,
                    textAlign = TextAlign.Center,
                )
            }
            if (exercise?.trackWeight != false) {
                item {
                    Chip(
                        onClick = onAdjustWeight,
                        label = { Text(formatKg(draftWeightKg.doubleValue)) },
                        secondaryLabel = { Text(strings.weightTitle, color = TextSecondary) },
                        enabled = !busy,
                        colors = ChipDefaults.secondaryChipColors(backgroundColor = SurfaceCard),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            if (exercise?.trackRepetitions != false) {
                item {
                    Stepper(
                        text = "${draftReps.intValue} ${strings.repsUnit}",
                        onDecrease = { draftReps.intValue = (draftReps.intValue - 1).coerceAtLeast(0) },
                        onIncrease = { draftReps.intValue += 1 },
                    )
                }
            }
            item {
                ActionChip(strings.logSet, chipAdd, enabled = !busy) {
                    // The state holders themselves are passed, not their current values, along
                    // with the id and the exercise that may be null.
                    act { logSetAction(context, exercise?.id ?: 0, exerciseId, exercise, strings, draftWeightKg, draftReps) }
                }
            }
            // The complete and reopen chip needs the exercise's own ids, so it is left out when
            // the exercise is missing.
            if (exercise != null) {
                item {
                    // A completed exercise shows as such, and a tap reopens it.
                    if (exercise.status == "Completed") {
                        ActionChip(strings.completedLabel, chipCheckEmerald, enabled = !busy, secondary = true) {
                            act { reopenExerciseAction(context, exercise) }
                        }
                    } else {
                        ActionChip(strings.markDone, chipCheck, enabled = !busy, secondary = true) {
                            act { completeExerciseAction(context, exercise.id, exercise.exerciseId) }
                        }
                    }
                }
            }
            item {
                CompactChip(
                    onClick = onSwitchExercise,
                    label = { Text(strings.switchExercise) },
                    icon = compactChipList,
                )
            }
        }
    }
}

/**
 * One exercise of the active workout: its name, its status and set count, highlighted when it is
 * the one in progress, with a check when it is completed.
 */
@Composable
internal fun ExerciseSummaryChip(
    exercise: WearWorkoutExercise,
    strings: FitlogWearStrings,
    highlight: Boolean,
    onClick: () -> Unit,
) {
    // Maps statuses the same way ActiveOverview groups them, with unknown values shown as pending.
    val status = when (exercise.status) {
        "Active" -> strings.activeLabel
        "Completed" -> strings.completedLabel
        else -> strings.pendingLabel
    }
    Chip(
        onClick = onClick,
        label = { Text(exercise.name, maxLines = 2) },
        secondaryLabel = {
            Text("$status · ${exercise.sets.size} ${strings.setsShort}", color = if (highlight) Color.Black else TextSecondary)
        },
        icon = if (exercise.status == "Completed") chipCheckEmerald else null,
        colors = if (highlight) {
            ChipDefaults.primaryChipColors(backgroundColor = Emerald, contentColor = Color.Black)
        } else {
            ChipDefaults.secondaryChipColors(backgroundColor = SurfaceCard)
        },
        modifier = Modifier.fillMaxWidth(),
    )
}

/** A full-width chip with a label and an icon; a secondary one sits on the card colour. */
@Composable
private fun ActionChip(
    label: String,
    icon: (@Composable BoxScope.() -> Unit)?,
    enabled: Boolean = true,
    secondary: Boolean = false,
    onClick: () -> Unit,
) {
    Chip(
        onClick = onClick,
        label = { Text(label) },
        icon = icon,
        enabled = enabled,
        colors = if (secondary) ChipDefaults.secondaryChipColors(backgroundColor = SurfaceCard) else ChipDefaults.primaryChipColors(),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** A value between a minus and a plus button. */
@Composable
private fun Stepper(text: String, onDecrease: () -> Unit, onIncrease: () -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Button(onClick = onDecrease, modifier = Modifier.size(36.dp), content = buttonRemove)
        Text(text)
        Button(onClick = onIncrease, modifier = Modifier.size(36.dp), content = buttonAdd)
    }
}

/**
 * Adds no item when error is null, so each screen can call it unconditionally at its chosen
 * position.
 */
private fun ScalingLazyListScope.errorItem(error: String?) {
    if (error != null) {
        item { Text(error, color = MaterialTheme.colors.error, textAlign = TextAlign.Center) }
    }
}

/** The Active entry of that exercise when there is one, otherwise its last entry. */
private fun findExercise(snapshot: WearWorkoutSnapshot, exerciseId: Long): WearWorkoutExercise? {
    // The same exercise can appear more than once; an Active entry wins, and otherwise the last
    // entry in snapshot order is used, for example a later Completed entry over an earlier one.
    val entries = snapshot.exercises.filter { it.exerciseId == exerciseId }
    return entries.firstOrNull { it.status == "Active" } ?: entries.lastOrNull()
}

/**
 * Whole values drop the decimal: 20.0 gives "20 kg", while 17.5 gives "17.5 kg".
 */
private fun formatKg(kg: Double): String =
    if (kg % 1.0 == 0.0) "${kg.toInt()} kg" else "$kg kg"
