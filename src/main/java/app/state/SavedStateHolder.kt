package app.state

import androidx.core.os.bundleOf
import androidx.savedstate.SavedStateRegistry
import kotlinx.coroutines.flow.MutableStateFlow

class SavedStateHolder(
    initialState: Map<String, Any?> = emptyMap()
) {

    @PublishedApi internal val state: MutableMap<String, Any?> = initialState.toMutableMap()
    private val providers = mutableMapOf<String, SavedStateRegistry.SavedStateProvider>()
    private val observedFlows = mutableMapOf<String, MutableStateFlow<Any?>>()
    @PublishedApi internal val flows = mutableMapOf<String, MutableStateFlow<Any?>>()

    private val savedStateProvider = SavedStateRegistry.SavedStateProvider {
        // Snapshot both maps first, because set() writes into state while they are walked.
        // Providers run after flows, so a provider's value wins on a shared key.
        flows.toMap().forEach { (k, v) -> set(k, v.value) }
        providers.toMap().forEach { (k, v) -> set(k, v.saveState()) }
        // The bundle is built from state only after the flow and provider values have been copied
        // into it.
        bundleOf(*state.toList().toTypedArray())
    }


    /**
     * Get the value of the given [key], cast to type [T];
     * if no value exists, returns `null`. [T] is reified, so the casts are checked.
     */
    inline operator fun <reified T> get(key: String): T? {
        try {
            // T = type of the value
            flows[key]?.value?.let { return it as T }
            return state[key] as T?
        } catch (e: ClassCastException) {
            // If there's the wrong value for the type T, let's remove it and return `null`
            remove<T>(key)
        }
        return null
    }

    fun getSavedStateProvider(): SavedStateRegistry.SavedStateProvider {
        return savedStateProvider
    }

    /**
     * Update the value of the [key] to [value].
     * Any flow already mapped to that `key` is also updated with the new [value].
     */
    operator fun <T> set(key: String, value: T) {
        // Always allow `null`s to be set
        state[key] = value
        // this will no-op if observedFlows[key] does not exist:
        observedFlows[key]?.value = value
        // The plain state entry and any mapped flow are updated together, so get() reads the new
        // value either way.
        flows[key]?.value = value
    }

    /**
     * Removes the [key] from the saved state together with its observed flow
     * and returns the removed value.
     */
    fun <T> remove(key: String): T? {
        // Returns null when the key is absent.
        val value = state.remove(key)
        observedFlows.remove(key)
        return value as T?
    }
}
