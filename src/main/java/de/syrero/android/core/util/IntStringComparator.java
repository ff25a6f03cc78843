/*
 * Orders numeric strings by integer value as parsed by Integer.decode, so "010" is 8 and "0x10" is
 * 16.
 */
package de.syrero.android.core.util;

import java.util.Comparator;

public class IntStringComparator implements Comparator {

    public int compareAsInts(String s1, String s2) {
        return Integer.decode(s1).compareTo(Integer.decode(s2));
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareAsInts((String)o1, (String)o2);
    }
}
