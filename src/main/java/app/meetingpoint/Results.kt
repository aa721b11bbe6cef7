@file:JvmName("Results")

package app.meetingpoint

// Boxes kotlin.Result for Java callers, which cannot reach Result's inline-class factories; the
// nullable return type makes the JVM signature the boxed kotlin.Result.
fun <T> success(value: T): Result<T>? = Result.success(value)

fun <T> failure(exception: Throwable): Result<T>? = Result.failure(exception)
