// Stand-in for djinni's support class (not served by any registry): the writing side of a Future.
package com.snapchat.djinni;

public final class Promise<T> {

    private final Future<T> future = new Future<>();

    public Future<T> getFuture() {
        return future;
    }

    public void setValue(T value) {
        future.result.complete(value);
    }
}
