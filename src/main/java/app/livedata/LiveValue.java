/*
 * LiveData started with a given value whose setValue stays protected, so callers can only read it.
 */
package app.livedata;

import androidx.lifecycle.LiveData;

public class LiveValue<T> extends LiveData<T> {

    public LiveValue(T defaultValue) {
        super(defaultValue);
    }

    @Override
    public T getValue() {
        return super.getValue();
    }

}
