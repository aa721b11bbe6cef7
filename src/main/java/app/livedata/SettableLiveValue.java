/*
 * Opens setValue to all callers, making the value writable from outside.
 */
package app.livedata;

public class SettableLiveValue<T> extends LiveValue<T> {

    public SettableLiveValue(T defaultValue) {
        super(defaultValue);
    }

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }

}
