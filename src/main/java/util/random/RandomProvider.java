/*
 * RandomBase whose random() returns the object held by randomHolder, cast to java.util.Random.
 */
package util.random;

import java.util.Random;

public final class RandomProvider extends RandomBase {
    private final RandomHolder randomHolder = new RandomHolder();

    @Override // util.random.RandomBase
    public Random random() {
        Object obj = this.randomHolder.get();
        return (Random) obj;
    }
}
