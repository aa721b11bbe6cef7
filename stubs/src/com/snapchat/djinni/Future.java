// Stand-in for djinni's support class (not served by any registry): the result of a Promise, read
// by blocking until the value is set.
package com.snapchat.djinni;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public final class Future<T> {

    final CompletableFuture<T> result = new CompletableFuture<>();

    Future() {
    }

    public boolean isReady() {
        return result.isDone();
    }

    public T get() {
        try {
            return result.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
