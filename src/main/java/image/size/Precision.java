/*
 * Three precision modes; $ENTRIES holds their values, built once at class load.
 */
package image.size;

import enums.EnumEntries;
import enums.EnumEntriesKt;

public enum Precision {
    EXACT,
    INEXACT,
    AUTOMATIC;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
