/*
 * Immutable holder for live workout readings, all null by default, plus tracking and
 * missing-permission flags.
 */
package app.evnolin.fitlog.wear

data class LiveExerciseMetrics(
    val isTracking: Boolean = false,
    val currentHeartRateBpm: Int? = null,
    val avgHeartRateBpm: Int? = null,
    val maxHeartRateBpm: Int? = null,
    val totalCalories: Double? = null,
    val missingPermissions: Boolean = false,
)
