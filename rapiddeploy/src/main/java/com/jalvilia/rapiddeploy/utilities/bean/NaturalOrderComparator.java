/*
 * Orders values by their toString text so that each run of digits compares by numeric value rather
 * than character by character, with no parsing into a number type and so no overflow on long runs.
 */
package com.jalvilia.rapiddeploy.utilities.bean;

import java.util.Comparator;

/**
 * Compares objects by their text in natural order: runs of digits compare as numbers, so
 * "app-0.0.9" comes before "app-0.0.10".
 */
public class NaturalOrderComparator implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
        // Null compares as the empty string, so it sorts before any non-empty text.
        String a = o1 == null ? "" : o1.toString();
        String b = o2 == null ? "" : o2.toString();
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int startA = i;
                int startB = j;
                while (i < a.length() && Character.isDigit(a.charAt(i))) {
                    i++;
                }
                while (j < b.length() && Character.isDigit(b.charAt(j))) {
                    j++;
                }
                String numA = stripLeadingZeros(a.substring(startA, i));
                String numB = stripLeadingZeros(b.substring(startB, j));
                // After zeros are stripped, the longer digit run is the larger number, so "10"
                // beats "9" on length alone. Equal lengths fall back to string order, which
                // matches numeric order for digits. "007" and "7" compare equal and the scan goes
                // on.
                if (numA.length() != numB.length()) {
                    return numA.length() - numB.length();
                }
                int result = numA.compareTo(numB);
                if (result != 0) {
                    return result;
                }
            } else {
                if (ca != cb) {
                    return ca - cb;
                }
                i++;
                j++;
            }
        }
        // When one side runs out, the side with characters left sorts after it; for "app" against
        // "app-1" this gives 0 - 2 = -2.
        return (a.length() - i) - (b.length() - j);
    }

    private static String stripLeadingZeros(String digits) {
        int k = 0;
        // Stops one short of the end so an all-zero run keeps a single "0" instead of becoming
        // empty.
        while (k < digits.length() - 1 && digits.charAt(k) == '0') {
            k++;
        }
        return digits.substring(k);
    }
}
