/*
 * Reads one typed property from a feature. Each helper returns null when the key is missing, and
 * integer also returns null when the value has no integer form.
 */
package ch.admin.babs.alertswiss.model;

import io.openmobilemaps.mapscore.shared.map.layers.tiled.vector.VectorLayerFeatureInfo;
import io.openmobilemaps.mapscore.shared.map.layers.tiled.vector.VectorLayerFeatureInfoValue;

public final class NotfalltreffpunktKt {
    public static final Integer integer(VectorLayerFeatureInfo featureInfo, String key) {
        Long longVal;
        VectorLayerFeatureInfoValue value = featureInfo.getProperties().get(key);
        if (value != null && (longVal = value.getIntVal()) != null) {
            // The cast keeps the low 32 bits, so values outside the int range wrap; 4294967297
            // becomes 1.
            return (int) longVal.longValue();
        }
        return null;
    }

    public static final String string(VectorLayerFeatureInfo featureInfo, String key) {
        VectorLayerFeatureInfoValue value = featureInfo.getProperties().get(key);
        if (value != null) {
            return value.getStringVal();
        }
        return null;
    }
}
