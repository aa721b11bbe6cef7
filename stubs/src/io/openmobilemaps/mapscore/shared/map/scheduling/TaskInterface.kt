// Stand-in for the Open Mobile Maps renderer (io.openmobilemaps, not served by any registry):
// only the members the app calls.
package io.openmobilemaps.mapscore.shared.map.scheduling

interface TaskInterface {
    fun getConfig(): TaskConfig

    fun run()
}

data class TaskConfig(
    val id: String,
    val delay: Long,
    val priority: TaskPriority,
    val executionEnvironment: ExecutionEnvironment,
)

enum class TaskPriority { HIGH, NORMAL, LOW }

enum class ExecutionEnvironment { IO, COMPUTATION, GRAPHICS }
