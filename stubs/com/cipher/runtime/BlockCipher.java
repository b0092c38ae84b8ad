/*
 * Stand-in for the string runtime of an obfuscation tool, which cannot be had: only the member
 * that the code calls, and it decodes nothing (the tables it would decode are empty in the source).
 */
package com.cipher.runtime;

public final class BlockCipher {
    private BlockCipher() {
    }

    public static void encrypt(char[] block, int[] keys, boolean decrypt) {
    }
}
