/*
 * Builds the alert map view. setupWarnMap must run first: it sets up the map, background raster
 * layers, a camera task on the graphics environment and the meldungen overlay, and it adds the
 * city overlay later in a coroutine. setupNotfalltreffpunkteLayer adds a vector layer fed by a
 * LocalDataProvider. reloadNotfalltreffpunkteData replaces that layer's data, and
 * removeNotfalltreffpunkteLayer detaches it. Both coroutines run in the lifecycle's scope, so they
 * are cancelled once that lifecycle is destroyed.
 */
package ch.admin.babs.alertswiss.view.map

import android.content.Context
import android.util.AttributeSet
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import ch.admin.babs.alertswiss.R
import ch.admin.babs.alertswiss.shared.map.MapOverlayFactory
import ch.admin.babs.alertswiss.shared.map.MapsCoreOverlayFactory
import ch.admin.babs.alertswiss.shared.map.MeldungenOverlayHandler
import io.openmobilemaps.mapscore.map.loader.FontLoader
import io.openmobilemaps.mapscore.map.loader.DataLoader
import io.openmobilemaps.mapscore.map.view.MapView
import io.openmobilemaps.mapscore.shared.graphics.common.toSharedColor
import io.openmobilemaps.mapscore.shared.map.layers.tiled.Tiled2dMapZoomInfo
import io.openmobilemaps.mapscore.shared.map.layers.tiled.vector.Tiled2dMapVectorLayerInterface
import io.openmobilemaps.mapscore.shared.map.layers.tiled.vector.Tiled2dMapVectorLayerSelectionCallbackInterface
import io.openmobilemaps.mapscore.shared.map.layers.tiled.vector.Tiled2dMapVectorLayerSymbolDelegateInterface
import io.openmobilemaps.mapscore.shared.map.scheduling.ExecutionEnvironment
import io.openmobilemaps.mapscore.shared.map.scheduling.TaskConfig
import io.openmobilemaps.mapscore.shared.map.scheduling.TaskInterface
import io.openmobilemaps.mapscore.shared.map.scheduling.TaskPriority
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import view.map.MapLayer
import view.map.LocalDataProvider
import ch.admin.babs.alertswiss.shared.map.MeldungenOverlayCallbacks
import view.map.RasterTileLoader
import app.data.CapManagerProvider
import app.data.MetadataDatabaseProvider
import app.alerts.ui.CityLabelCallbacks

class AlertswissMapView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : MapView(context, attrs, defStyle) {

    companion object {
        /**
         * Serves both as the cache sub-directory name in createLayer and as the source id passed
         * to reloadLocalDataSource.
         */
        private const val notfalltreffpunkteLayerId: String = "notfalltreffpunkte"
    }

    private val backgroundLoader = RasterTileLoader(context)
    private var dataProvider: LocalDataProvider? = null
    /**
     * Assigned only in setupWarnMap; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var meldungenOverlayHandler: MeldungenOverlayHandler
    /**
     * Stays null until the launched coroutine has run, when createLayer found no map interface,
     * and after removal.
     */
    var notfalltreffpunkteLayer: Tiled2dMapVectorLayerInterface? = null

    fun setupNotfalltreffpunkteLayer(
        lifecycle: Lifecycle,
        delegate: Tiled2dMapVectorLayerSelectionCallbackInterface
    ) {
        // Layer creation is deferred to a coroutine, so the layer field can still be null right
        // after this method returns.
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            val provider =
                LocalDataProvider(context, lifecycle.coroutineScope, MapLayer.NOTFALL_TREFFPUNKTE)
            dataProvider = provider
            // The layer goes in at index 25 of the map's layer stack.
            notfalltreffpunkteLayer = createLayer(
                25,
                MapLayer.NOTFALL_TREFFPUNKTE.tag,
                provider,
                zoomInfo = Tiled2dMapZoomInfo(
                    0.75f,
                    0,
                    0,
                    true,
                    true,
                    false,
                    true
                )
            )
            // A safe call, because createLayer returns null when the map was not set up.
            notfalltreffpunkteLayer?.setSelectionDelegate(delegate)
        }
    }

    fun setupWarnMap(lifecycle: Lifecycle, callbacks: MeldungenOverlayCallbacks) {
        // Runs first because every later step here reads the map interface.
        setupMap(MapsCoreOverlayFactory.mapConfig())
        registerLifecycle(lifecycle)
        setBackgroundColor(context.getColor(R.color.map_background).toSharedColor())
        // The camera is initialised by a task with zero delay on the graphics environment, and run
        // skips it if the map interface is gone by then.
        requireMapInterface().scheduler.addTask(object : TaskInterface {
            override fun getConfig(): TaskConfig {
                return TaskConfig(
                    "CameraInitialize",
                    0,
                    TaskPriority.NORMAL,
                    ExecutionEnvironment.GRAPHICS,
                )
            }

            override fun run() {
                mapInterface?.camera?.let {
                    MapsCoreOverlayFactory.initializeCamera(it)
                }
            }

        })
        MapsCoreOverlayFactory.addBackgroundLayers(requireMapInterface(), arrayListOf(backgroundLoader))
        meldungenOverlayHandler =
            MapOverlayFactory.addMeldungenOverlay(
                requireMapInterface(), CapManagerProvider.getCapManager(
                    context
                ), callbacks
            )
        // The city overlay is added later on the main thread; a null metadata database makes the
        // !! throw NullPointerException.
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            mapInterface?.let {
                val metadataDatabase = MetadataDatabaseProvider.getMetadataDatabase(
                    context
                )
                MapOverlayFactory.addCityOverlay(
                    it, CityLabelCallbacks(context), metadataDatabase!!
                )
            }
        }
    }

    fun removeNotfalltreffpunkteLayer() {
        // Detaches the layer and clears its delegate; the field is nulled afterwards, so a second
        // call does nothing.
        notfalltreffpunkteLayer?.let {
            mapInterface?.removeLayer(it.asLayerInterface())
            notfalltreffpunkteLayer?.setSelectionDelegate(null)
        }
        notfalltreffpunkteLayer = null
    }

    fun createLayer(
        index: Int, name: String, dataProvider: LocalDataProvider,
        selectionDelegate: Tiled2dMapVectorLayerSymbolDelegateInterface? = null,
        minZoomLevelIdentifier: Int? = null, maxZoomLevelIdentifier: Int? = null,
        zoomInfo: Tiled2dMapZoomInfo? = null
    ): Tiled2dMapVectorLayerInterface? {
        // Returns null without creating a layer when the map is not set up yet.
        val mapInterface = mapInterface ?: return null
        // Screen density scales the font loader, for example 2.0 on a display with twice the
        // baseline pixel density.
        val layerScaleFactor = context.resources.displayMetrics.density
        val fontLoader = FontLoader(context, layerScaleFactor)

        // 64 MiB disk cache for the layer's tiles
        val pbfLoader = DataLoader(
            context,
            File(context.cacheDir, notfalltreffpunkteLayerId),
            67108864L
        )

        // The name and provider come from the caller, but the data loader above always caches
        // under the notfalltreffpunkte directory, whatever name is given.
        val layer = Tiled2dMapVectorLayerInterface.createExplicitly(
            name,
            null,
            null,
            arrayListOf(pbfLoader),
            fontLoader,
            dataProvider,
            zoomInfo,
            null,
            null,
        )
        // Zoom limits are applied only when the caller passes them.
        minZoomLevelIdentifier?.let { layer.setMinZoomLevelIdentifier(it) }
        maxZoomLevelIdentifier?.let { layer.setMaxZoomLevelIdentifier(it) }

        mapInterface.insertLayerAt(layer.asLayerInterface(), index)
        return layer
    }

    fun reloadNotfalltreffpunkteData(geoJsonString: String) {
        // Does nothing when no layer exists; otherwise it replaces the data of that source id with
        // the given GeoJSON text.
        notfalltreffpunkteLayer?.reloadLocalDataSource(
            notfalltreffpunkteLayerId, geoJsonString
        )
    }
}
