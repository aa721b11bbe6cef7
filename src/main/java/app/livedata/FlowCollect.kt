package app.livedata

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Collects [flow] while this owner is at least started; collection stops on stop and restarts
 * on the next start. Each value runs [block] to its end.
 */
fun <T> LifecycleOwner.collectFlow(flow: Flow<T>, block: suspend (T) -> Unit): Job =
    lifecycleScope.launch {
        repeatOnLifecycle(Lifecycle.State.STARTED) {
            flow.collect { block(it) }
        }
    }

/**
 * Like [collectFlow], but a newer value cancels a [block] still running for an older one.
 */
fun <T> LifecycleOwner.collectLatest(flow: Flow<T>, block: suspend (T) -> Unit): Job =
    lifecycleScope.launch {
        repeatOnLifecycle(Lifecycle.State.STARTED) {
            flow.collectLatest(block)
        }
    }
