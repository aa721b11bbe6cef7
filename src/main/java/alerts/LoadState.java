/*
 * Phases of a load that StatusMessageManager reports to its state listener.
 */
package alerts;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LoadState {
    NOT_LOADING,
    LOADING,
    ERROR,
    DONE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
