package com.ibm.jsse2;

import java.util.Arrays;
import java.util.Locale;

/**
 * Debug switches, read from the system property javax.net.debug: a list of names separated by
 * commas, colons or spaces, where "all" switches on every name.
 */
public final class Debug {

    private Debug() {
    }

    /**
     * Returns a Debug object if debugging is on for the given name, else null.
     */
    public static Debug getInstance(String name) {
        return isOn(name) ? new Debug() : null;
    }

    public static boolean isOn(String option) {
        String property = System.getProperty("javax.net.debug", "").toLowerCase(Locale.ROOT);
        return Arrays.stream(property.split("[,: ]+"))
                .anyMatch(name -> name.equals("all") || name.equals(option.toLowerCase(Locale.ROOT)));
    }
}
