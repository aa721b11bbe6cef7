/*
 * Converts a count between Kotlin duration units by mapping each unit to the
 * java.util.concurrent.TimeUnit of the same name and calling its convert method.
 */
package app.time;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;
import kotlin.time.DurationUnit;

class TimeUnits {

    public static final long convertDuration(long value, DurationUnit sourceUnit,
                                             DurationUnit targetUnit) {
        Intrinsics.checkNotNullParameter(sourceUnit, "sourceUnit");
        Intrinsics.checkNotNullParameter(targetUnit, "targetUnit");
        // Truncates toward zero and saturates at the Long limits: 1500 ms becomes 1 second.
        return TimeUnit.valueOf(targetUnit.name())
                .convert(value, TimeUnit.valueOf(sourceUnit.name()));
    }

    public static final long convertDurationClamped(long value,
                                                    DurationUnit sourceUnit, DurationUnit targetUnit) {
        Intrinsics.checkNotNullParameter(sourceUnit, "sourceUnit");
        Intrinsics.checkNotNullParameter(targetUnit, "targetUnit");
        // Same body as convertDuration; the clamping is TimeUnit.convert's saturation.
        return TimeUnit.valueOf(targetUnit.name())
                .convert(value, TimeUnit.valueOf(sourceUnit.name()));
    }
}
