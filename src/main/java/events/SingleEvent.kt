package events

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * One-shot events (no replay): collectors get what is emitted while they collect.
 */
class SingleEvent<T> {
    private val events = MutableSharedFlow<T>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    val flow: Flow<T> = events.asSharedFlow()

    fun tryEmit(value: T): Boolean = events.tryEmit(value)
}
