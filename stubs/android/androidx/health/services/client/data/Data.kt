/*
 * STAND-IN for the data classes of Health Services (see HealthServices.kt): exercise types and
 * states, data types and the points they carry, capabilities, configuration and updates. Only the
 * members this project calls.
 */
package androidx.health.services.client.data

open class DataType<T : Any, D : DataPoint<T>> internal constructor(private val name: String) {
    override fun toString() = name

    companion object {
        val HEART_RATE_BPM = DeltaDataType<Double, SampleDataPoint<Double>>("HeartRate")
        val CALORIES_TOTAL = AggregateDataType<Double, CumulativeDataPoint<Double>>("CaloriesTotal")
    }
}

class DeltaDataType<T : Any, D : DataPoint<T>> internal constructor(name: String) : DataType<T, D>(name)

class AggregateDataType<T : Number, D : DataPoint<T>> internal constructor(name: String) : DataType<T, D>(name)

abstract class DataPoint<T : Any> internal constructor()

class SampleDataPoint<T : Any>(val value: T) : DataPoint<T>()

class CumulativeDataPoint<T : Number>(val total: T) : DataPoint<T>()

class DataPointContainer(
    private val heartRate: List<SampleDataPoint<Double>>,
    private val calories: CumulativeDataPoint<Double>?,
) {
    @Suppress("UNCHECKED_CAST")
    fun <T : Any, D : DataPoint<T>> getData(type: DeltaDataType<T, D>): List<D> =
        if (type == DataType.HEART_RATE_BPM) heartRate as List<D> else emptyList()

    @Suppress("UNCHECKED_CAST")
    fun <T : Number, D : DataPoint<T>> getData(type: AggregateDataType<T, D>): D? =
        if (type == DataType.CALORIES_TOTAL) calories as D? else null
}

class ExerciseType private constructor(private val name: String) {
    override fun toString() = name

    companion object {
        val STRENGTH_TRAINING = ExerciseType("STRENGTH_TRAINING")
        val WEIGHTLIFTING = ExerciseType("WEIGHTLIFTING")
        val WORKOUT = ExerciseType("WORKOUT")
    }
}

class ExerciseState private constructor(private val name: String) {
    override fun toString() = name

    companion object {
        val ACTIVE = ExerciseState("ACTIVE")
        val ENDING = ExerciseState("ENDING")
        val ENDED = ExerciseState("ENDED")
    }
}

object ExerciseTrackedStatus {
    const val OTHER_APP_IN_PROGRESS = 1
    const val OWNED_EXERCISE_IN_PROGRESS = 2
    const val NO_EXERCISE_IN_PROGRESS = 3
}

class ExerciseInfo(val exerciseTrackedStatus: Int)

class ExerciseTypeCapabilities(val supportedDataTypes: Set<DataType<*, *>>)

class ExerciseCapabilities(private val typeCapabilities: Map<ExerciseType, ExerciseTypeCapabilities>) {
    val supportedExerciseTypes: Set<ExerciseType> get() = typeCapabilities.keys

    fun getExerciseTypeCapabilities(exercise: ExerciseType): ExerciseTypeCapabilities =
        typeCapabilities[exercise] ?: throw IllegalArgumentException("$exercise is not supported")
}

class ExerciseConfig private constructor(val exerciseType: ExerciseType, val dataTypes: Set<DataType<*, *>>) {
    class Builder internal constructor(private val exerciseType: ExerciseType) {
        private var dataTypes: Set<DataType<*, *>> = emptySet()

        fun setDataTypes(dataTypes: Set<DataType<*, *>>) = apply { this.dataTypes = dataTypes.toSet() }

        /**
         * This stub ignores the flag, so the built config carries no auto-pause setting, unlike
         * Health Services, whose builder keeps it in the ExerciseConfig.
         */
        fun setIsAutoPauseAndResumeEnabled(enabled: Boolean) = this

        /**
         * This stub also ignores the GPS flag, which Health Services keeps in the built
         * ExerciseConfig.
         */
        fun setIsGpsEnabled(enabled: Boolean) = this

        fun build() = ExerciseConfig(exerciseType, dataTypes)
    }

    companion object {
        fun builder(exerciseType: ExerciseType) = Builder(exerciseType)
    }
}

class ExerciseStateInfo(val state: ExerciseState)

class ExerciseUpdate(val exerciseStateInfo: ExerciseStateInfo, val latestMetrics: DataPointContainer)

class ExerciseLapSummary internal constructor()

interface Availability
