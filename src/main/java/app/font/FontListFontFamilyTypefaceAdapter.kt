package app.font

import app.platform.fontLoadingContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Resolves only FontListFontFamily requests; any other family gets null from resolve.
 */
internal class FontListFontFamilyTypefaceAdapter(
    private val fontFamilyResolver: FontFamilyResolver = FontFamilyResolver(),
    coroutineContext: CoroutineContext = EmptyCoroutineContext
) {
    /**
     * The CoroutineScope used to launch the font loading.
     */
    private val coroutineScope = CoroutineScope(
        coroutineExceptionHandler +
        fontLoadingContext +
        coroutineContext +
        // child of the Job of the provided coroutineContext, if there is one; a supervisor, so one
        // failed load does not cancel the loads launched after it
        SupervisorJob(parent = coroutineContext[Job])
    )

    /**
     * Returns null when this adapter does not handle the family. Otherwise returns an Immutable
     * result when every font resolved synchronously, or an Async result that keeps loading.
     */
    fun resolve(
        typefaceRequest: TypefaceRequest,
        platformFontLoader: PlatformFontLoader,
        onAsyncCompletion: (TypefaceResult.Immutable) -> Unit,
        createDefaultTypeface: (TypefaceRequest) -> Any
    ): TypefaceResult? {
        if (typefaceRequest.fontFamily !is FontListFontFamily) {
            return null
        }

        val result = TypefaceLoader.load(
            resolvedFonts = platformResolver.resolve(
                typefaceRequest.fontFamily.fonts,
                typefaceRequest.fontWeight,
                typefaceRequest.fontStyle
            ),
            typefaceRequest = typefaceRequest,
            resolveFontFamily = fontFamilyResolver,
            platformFontLoader = platformFontLoader,
            createDefaultTypeface = createDefaultTypeface
        )

        // A null first element means nothing is left to load asynchronously.
        val resolverList = result.first
            ?: // everything was sync
            return TypefaceResult.Immutable(
                value = result.second
            )

        // If there are async elements, await on them
        val asyncResult = TypefaceResolveResult(
            resolvers = resolverList,
            initial = result.second,
            originalRequest = typefaceRequest,
            fontFamilyResolver = fontFamilyResolver,
            platformFontLoader = platformFontLoader,
            onAsyncCompletion = onAsyncCompletion,
        )
        // UNDISPATCHED runs load on the calling thread until its first suspension, so loading
        // starts before this method returns.
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            asyncResult.load()
        }
        // The returned result reads its value from asyncResult, which starts at the synchronously
        // resolved typeface.
        return TypefaceResult.Async(asyncResult)
    }

    /**
     * Shared by every adapter instance.
     */
    companion object {
        /**
         * The default cache size.
         */
        internal const val DefaultCacheSize: Int = 8

        /**
         * Resolves the fonts of a font list for the requested weight and style.
         */
        private val platformResolver: PlatformFontResolver = PlatformFontResolver()

        /**
         * The CoroutineExceptionHandler that ignores exceptions thrown by font loading coroutines.
         */
        private val coroutineExceptionHandler: CoroutineExceptionHandler =
            object : CoroutineExceptionHandler,
                     AbstractCoroutineContextElement(CoroutineExceptionHandler.Key) {
                // Swallowing the exception keeps a failed font load from reaching the thread's
                // uncaught exception handler.
                override fun handleException(context: CoroutineContext, exception: Throwable) {
                    // exceptions are ignored
                }
            }
    }
}
