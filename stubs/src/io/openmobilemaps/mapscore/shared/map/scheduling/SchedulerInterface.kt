// Stand-in for the Open Mobile Maps renderer (io.openmobilemaps, not served by any registry):
// with nothing to render, a task runs as soon as it is added.
package io.openmobilemaps.mapscore.shared.map.scheduling

open class SchedulerInterface {
    open fun addTask(task: TaskInterface) {
        task.run()
    }
}
