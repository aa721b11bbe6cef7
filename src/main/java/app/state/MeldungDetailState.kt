package app.state

/**
 * What a detail screen shows: nothing yet, or the loaded item. Success compares by value, so
 * setting the same item again emits nothing new.
 */
sealed class MeldungDetailState<out T> {
    object Empty : MeldungDetailState<Nothing>()

    data class Success<out T>(val meldungDetail: T) : MeldungDetailState<T>()
}
