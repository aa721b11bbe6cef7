package app.time;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.time.DurationUnit;

public final class DurationKt {

    public static final long durationOfNanos(long normalNanos) {
        return durationOfNanosRaw(normalNanos);
    }

    // the lowest bit marks a value stored in milliseconds
    private static final long durationOfMillis(long normalMillis) {
        // The value is shifted left and the low bit set to 1 to mark milliseconds: 5 ms becomes
        // 11. Inputs beyond ±(2^62−1) lose their top bit.
        // A kotlin.time.Duration is this raw long; Java sees the value class unboxed.
        return (normalMillis << 1) + 1L;
    }

    private static final long durationOfNanosRaw(long nanos) {
        // The low bit is left at 0 to mark nanoseconds: 3 ns becomes 6.
        return nanos << 1;
    }

    // values that fit the nanosecond range are stored as nanoseconds, others as clamped milliseconds
    public static final long toDuration(long value, DurationUnit unit) {
        Intrinsics.checkNotNullParameter(unit, "unit");
        DurationUnit sourceUnit;
        // This is the nanosecond limit expressed in unit. Values within it fit the nanosecond
        // encoding.
        long maxMillis = TimeUnits.convertDurationClamped(4611686018426999999L,
                sourceUnit = DurationUnit.NANOSECONDS, unit);
        // Larger values are converted to milliseconds and clamped to ±(2^62−1), so the shift in
        // durationOfMillis cannot overflow.
        return -maxMillis <= value && value <= maxMillis ?
                durationOfNanosRaw(TimeUnits.convertDurationClamped(value, unit,
                        sourceUnit)) :
                durationOfMillis(RangesKt.coerceIn(TimeUnits.
                                convertDuration(value, unit,
                                        sourceUnit = DurationUnit.MILLISECONDS),
                        -4611686018427387903L, 4611686018427387903L));
    }

}
