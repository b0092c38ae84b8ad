/*
 * Stand-in for the string runtime of an obfuscation tool, which cannot be had: only the member
 * that the code calls, and it decodes nothing (the tables it would decode are empty in the source).
 */
package com.codec.text;

public final class StringCodec {
    private StringCodec() {
    }

    public static void decodePair(char[] pair, char k1, char k2, char k3, char k4) {
    }
}
