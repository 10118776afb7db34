/*
 * Shared string constants for capability names, data-item and message paths, and the keys inside a
 * state payload.
 */
package app.evnolin.fitlog.wear.shared

object WearPaths {
    const val CAPABILITY_PHONE = "fitlog_phone"
    const val CAPABILITY_WEAR = "fitlog_wear"

    const val DATA_STATE = "/fitlog/state"

    /**
     * This is the same path string as DATA_STATE, so renaming either one splits the two apart.
     */
    const val MSG_STATE = "/fitlog/state"
    const val MSG_START_WORKOUT = "/fitlog/workout/start"
    const val MSG_FINISH_WORKOUT = "/fitlog/workout/finish"
    const val MSG_SYNC = "/fitlog/sync"
    const val MSG_SELECT_EXERCISE = "/fitlog/exercise/select"
    const val MSG_COMPLETE_EXERCISE = "/fitlog/exercise/complete"
    const val MSG_REOPEN_EXERCISE = "/fitlog/exercise/reopen"
    const val MSG_LOG_SET = "/fitlog/set/log"

    const val KEY_STATE_JSON = "state_json"
    const val KEY_UPDATED_AT = "updated_at"
}
