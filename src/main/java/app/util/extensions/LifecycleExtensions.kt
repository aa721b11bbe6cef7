package app.util.extensions

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Collects [flow] while this owner is at least [minActiveState], handing each value to [block].
 */
fun <T> LifecycleOwner.launchAndCollectIn(
    flow: Flow<T>,
    minActiveState: Lifecycle.State = Lifecycle.State.STARTED,
    block: (T) -> Unit,
): Job = lifecycleScope.launch {
    repeatOnLifecycle(minActiveState) {
        flow.collect { block(it) }
    }
}
