package com.ibm.security.jgss;

/**
 * Debug output on System.err: a message of a level is printed where the system property jgss.debug
 * sets that level or a higher one; silent otherwise.
 */
public class Debug {
    private final int level = Integer.getInteger("jgss.debug", 0);

    public void out(int level, String message) {
        if (level <= this.level) {
            System.err.println(message);
        }
    }
}
