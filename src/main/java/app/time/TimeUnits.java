package app.time;

import app.time.d_2;

import yb.o_2;

class TimeUnits {

    /**
     * Both units are checked as non-null before converting.
     */
    public static final long convertDuration(long value, d_2 sourceUnit,
                                             d_2 targetUnit) {
        o_2.e(sourceUnit, "sourceUnit");
        o_2.e(targetUnit, "targetUnit");
        return targetUnit.c()
                .convert(value, sourceUnit.c());
    }

    /**
     * Both units are checked as non-null. The conversion is the same as in convertDuration.
     */
    public static final long convertDurationClamped(long value,
                                                    d_2 sourceUnit, d_2 targetUnit) {
        o_2.e(sourceUnit, "sourceUnit");
        o_2.e(targetUnit, "targetUnit");
        return targetUnit.c()
                .convert(value, sourceUnit.c());
    }
}
