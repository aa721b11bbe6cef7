package app.livedata;

import androidx.lifecycle.y_2;

public class LiveValue<T> extends y_2<T> {

    public LiveValue(T defaultValue) {
        super(defaultValue);
    }

    /**
     * Delegates unchanged to the superclass.
     */
    @Override
    public T e() {
        return super.e();
    }

}
