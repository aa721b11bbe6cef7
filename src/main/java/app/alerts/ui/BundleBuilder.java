/*
 * Wraps one Bundle so key-value puts can be chained: each put writes into the same Bundle and
 * returns this builder. getBundle hands out that Bundle itself, so puts made afterwards still
 * change a Bundle already given out.
 */
package app.alerts.ui;

import android.os.Bundle;

import java.io.Serializable;

public class BundleBuilder {
    private final Bundle bundle;

    public BundleBuilder() {
        bundle = new Bundle();
    }

    public Bundle getBundle() {
        return bundle;
    }

    public BundleBuilder putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    public BundleBuilder putByteArray(String key, byte[] value) {
        bundle.putByteArray(key, value);
        return this;
    }

    public BundleBuilder putInt(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public BundleBuilder putSerializable(String key, Serializable value) {
        bundle.putSerializable(key, value);
        return this;
    }

    public BundleBuilder putString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }
}
