/*
 * Stand-in for the string runtime of an obfuscation tool, which cannot be had: only the member
 * that the code calls, and it decodes nothing (the tables it would decode are empty in the source).
 */
package com.stringguard.core;

public final class KeyStream {
    private KeyStream() {
    }

    public static void step(char[] state, char[] key, int i) {
    }
}
