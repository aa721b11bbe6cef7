/*
 * Parses dotted numeric version strings and orders them part by part as integers, so 1.10 ranks
 * above 1.9. Missing trailing parts count as zero, so 1.2 and 1.2.0 compare as equal and are
 * equal; hashCode is built to agree with this.
 */
package app.alerts.ui;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class Version implements Comparable<Version> {
    private final String versionString;

    public Version(String version) {
        Intrinsics.checkNotNullParameter(version, "version");
        this.versionString = version;

        // Kotlin's Regex.matches needs the whole string to match, so inputs such as "1.", ".1", ""
        // or "1.a" throw.
        if (!new Regex("[0-9]+(\\.[0-9]+)*").matches(this.versionString)) {
            throw new IllegalArgumentException("Invalid version format");
        }
    }

    /**
     * A null argument compares as smaller than any version.
     */
    public int compareTo(Version that) {
        if (that == null) {
            return 1;
        } else {
            // split on dots, dropping trailing empty parts
            List<String> thisList = new Regex("\\.").split(this.getVersionString(), 0);
            Collection thisKept = null;
            ListIterator<String> thisIterator = thisList.listIterator(thisList.size());
            while (thisIterator.hasPrevious()) {
                if (thisIterator.previous().length() != 0) {
                    thisKept = CollectionsKt.take(thisList, thisIterator.nextIndex() + 1);
                    break;
                }
            }
            if (thisKept == null) {
                thisKept = CollectionsKt.emptyList();
            }
            String[] thisParts = (String[]) thisKept.toArray(new String[0]);

            List<String> thatList = new Regex("\\.").split(that.getVersionString(), 0);
            Collection thatKept = null;
            ListIterator<String> thatIterator = thatList.listIterator(thatList.size());
            while (thatIterator.hasPrevious()) {
                if (thatIterator.previous().length() != 0) {
                    thatKept = CollectionsKt.take(thatList, thatIterator.nextIndex() + 1);
                    break;
                }
            }
            if (thatKept == null) {
                thatKept = CollectionsKt.emptyList();
            }
            String[] thatParts = (String[]) thatKept.toArray(new String[0]);

            // The loop runs over the longer list; for 1.2 against 1.2.1, index 2 compares 0 with 1
            // and returns -1.
            int length = Math.max(thisParts.length, thatParts.length);

            for (int i = 0; i < length; ++i) {
                // Integer.parseInt drops leading zeros, so 01 reads as 1; a part above
                // Integer.MAX_VALUE throws NumberFormatException.
                int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
                int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;
                if (thisPart < thatPart) {
                    return -1;
                }

                if (thisPart > thatPart) {
                    return 1;
                }
            }

            return 0;
        }
    }

    public final String getVersionString() {
        return this.versionString;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null) {
            return false;
        } else if (!Intrinsics.areEqual(Version.class, o.getClass())) {
            return false;
        } else {
            Version that = (Version) o;
            return this.compareTo(that) == 0;
        }
    }

    /**
     * Hashes the numeric parts up to the last non-zero one, so versions that equals treats as the
     * same ("1.2", "1.2.0", "01.2") hash alike.
     */
    public int hashCode() {
        int hash = 1;
        int kept = 1;
        for (String part : this.versionString.split("\\.")) {
            int value = Integer.parseInt(part);
            hash = 31 * hash + value;
            // For 1.2.0 the hash goes 32, then 994, then 30814, but kept stays 994 because the
            // last part is zero, which is the same result as for 1.2.
            if (value != 0) {
                kept = hash;
            }
        }
        return kept;
    }

    public String toString() {
        return this.versionString;
    }
}
