/*
 * Two scale modes, FILL and FIT; $ENTRIES caches their values.
 */
package image.size;

import enums.EnumEntries;
import enums.EnumEntriesKt;

public enum Scale {
    FILL,
    FIT;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
