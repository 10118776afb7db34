/*
 * Holds every user-visible label of the watch UI as one immutable value, with exactly two prebuilt
 * instances kept in the companion. Callers pass a language tag to forLanguage once and then read
 * plain fields. The only shared state is those two read-only objects, so every caller asking for
 * the same language gets the same instance.
 */
package app.evnolin.fitlog.wear

/**
 * UI strings for the Wear OS app, bundled in Finnish and English.
 * [forLanguage] picks English for language tags starting with "en" and Finnish otherwise.
 */
data class FitlogWearStrings(
    val appName: String,
    val startWorkout: String,
    val workoutActive: String,
    val chooseExercise: String,
    val favoritesTitle: String,
    val noFavorites: String,
    val activeLabel: String,
    val completedLabel: String,
    val pendingLabel: String,
    val logSet: String,
    val setLogged: String,
    val markDone: String,
    val switchExercise: String,
    val finishWorkout: String,
    val finishConfirmTitle: String,
    val cancel: String,
    val done: String,
    val weightTitle: String,
    val repsUnit: String,
    val setsShort: String,
    val setsLong: String,
    val signInOnPhone: String,
    val refresh: String,
    val phoneNotConnected: String,
    val timeoutError: String,
    val noSetsYet: String,
    val lastSetPrefix: String,
) {
    /**
     * Fi and En are built once when the companion initializes and are private, so forLanguage is
     * the only route to them.
     */
    companion object {
        /**
         * Kotlin's lowercase() is locale-invariant, so "EN-GB" becomes "en-gb" and returns En. The
         * check is only a prefix match, so "eng" also returns En, while "fi-FI" or "sv-SE" fall
         * through to Fi.
         */
        fun forLanguage(language: String): FitlogWearStrings =
            if (language.lowercase().startsWith("en")) En else Fi

        /**
         * This Finnish set is the fallback for every non-English tag. The constructor has no
         * defaults, so a new field added to the class needs a value here and in En, or the code
         * will not compile.
         */
        private val Fi = FitlogWearStrings(
            appName = "Fitlog",
            startWorkout = "Aloita treeni",
            workoutActive = "Treeni käynnissä",
            chooseExercise = "Valitse liike",
            favoritesTitle = "Suosikit",
            noFavorites = "Ei suosikkiliikkeitä",
            activeLabel = "Työn alla",
            completedLabel = "Valmiit",
            pendingLabel = "Aloittamatta",
            logSet = "Kirjaa sarja",
            setLogged = "Sarja kirjattu",
            markDone = "Liike valmis",
            switchExercise = "Liikelista",
            finishWorkout = "Lopeta treeni",
            finishConfirmTitle = "Lopeta treeni?",
            cancel = "Peruuta",
            done = "Valmis",
            weightTitle = "Paino (kg)",
            repsUnit = "toistoa",
            setsShort = "srj",
            setsLong = "sarjaa",
            signInOnPhone = "Kirjaudu Fitlogiin puhelimella",
            refresh = "Päivitä",
            phoneNotConnected = "Puhelimeen ei saada yhteyttä",
            timeoutError = "Puhelin ei vastannut ajoissa",
            noSetsYet = "Ei sarjoja vielä",
            lastSetPrefix = "Viimeisin",
        )

        /**
         * Unlike Finnish, setsShort and setsLong are the same word here, so a layout that switches
         * between them gains no width in English.
         */
        private val En = FitlogWearStrings(
            appName = "Fitlog",
            startWorkout = "Start workout",
            workoutActive = "Workout active",
            chooseExercise = "Choose exercise",
            favoritesTitle = "Favorites",
            noFavorites = "No favorite exercises",
            activeLabel = "In progress",
            completedLabel = "Completed",
            pendingLabel = "Not started",
            logSet = "Log set",
            setLogged = "Set logged",
            markDone = "Exercise done",
            switchExercise = "Exercises",
            finishWorkout = "Finish workout",
            finishConfirmTitle = "Finish workout?",
            cancel = "Cancel",
            done = "Done",
            weightTitle = "Weight (kg)",
            repsUnit = "reps",
            setsShort = "sets",
            setsLong = "sets",
            signInOnPhone = "Sign in to Fitlog on phone",
            refresh = "Refresh",
            phoneNotConnected = "Phone not connected",
            timeoutError = "Phone did not respond",
            noSetsYet = "No sets yet",
            lastSetPrefix = "Last",
        )
    }
}
