/*
 * Reacts to the server reply for a receipt confirmation on a file MHB saved earlier. onFailure
 * parses the reply text with ResponseParser and compares one field against an expected value. On a
 * mismatch it passes that field to owner.handleResult and deletes the pending file. On a match it
 * clears the stored tag from PreferenceStore, hands the stream and file number to
 * MHB.fetchDataCallback if one is set, deletes the pending file and hides the dialog. An exception
 * on either path reports "095", onSuccess reports "99", and decodeString supplies the map keys
 * while sharing the static counters with both handlers.
 */
package com.calvazo.mhbsdk;

import com.calvazo.mhbsdk.api.ApiRequest;
import com.calvazo.mhbsdk.util.PreferenceStore;
import com.calvazo.mhbsdk.util.parser.ResponseParser;

import java.io.FileInputStream;
import java.util.AbstractMap;

final class ConfirmReceiptCallback implements ApiRequest.ResponseCallback {
    private static int cursor = 1;
    private static int cursorBackup;
    private static int offsetKey = -2064487983;
    private static byte[] byteTable;
    private static short[] shortTable;

    /**
     * tag names the PreferenceStore entry removed once receipt is confirmed; pendingId names the
     * file deleted on every outcome of onFailure and onSuccess.
     */
    private String tag;
    private FileInputStream stream;
    private String fileNo;
    private String pendingId;
    private MHB owner;
    private static int xorKey = 27937892;
    private static int shiftKey = 13;

    ConfirmReceiptCallback(MHB owner, String tag, FileInputStream stream, String fileNo, String pendingId) {
        this.owner = owner;
        this.tag = tag;
        this.stream = stream;
        this.fileNo = fileNo;
        this.pendingId = pendingId;
    }

    @Override
    public final void onFailure(String response) {
        int step = cursorBackup + 49;
        cursor = step % 128;
        int parity = step % 2;
        AbstractMap map;
        try {
            // The parity of step picks between two argument sets for the decodeString lookups.
            if (parity != 0) {
                map = ResponseParser.parse(response);
                if (!((String) map.get(decodeString(-6, -27937810, 2064487983, (byte) 0, (short) -8).intern()))
                        .equals(decodeString(-9, -27937821, 2064487989, (byte) 0, (short) -74).intern())) {
                    owner.handleResult((String) map.get(decodeString(-6, -27937810, 2064487983, (byte) 0, (short) -8).intern()));
                    owner.deleteFile(pendingId);
                    return;
                }
            } else {
                map = ResponseParser.parse(response);
                if (!((String) map.get(decodeString(19, -27937810, 2064487983, (byte) 1, (short) 127).intern()))
                        .equals(decodeString(102, -27937821, 2064487989, (byte) 1, (short) 105).intern())) {
                    owner.handleResult((String) map.get(decodeString(-6, -27937810, 2064487983, (byte) 0, (short) -8).intern()));
                    owner.deleteFile(pendingId);
                    return;
                }
            }
        } catch (Exception e) {
            // A reply that cannot be parsed, or a missing field that makes the equals call fail,
            // ends here with code "095".
            owner.handleResult("095");
            owner.deleteFile(pendingId);
            return;
        }

        int nextStep = cursor + 75;
        cursorBackup = nextStep % 128;
        int nextParity = nextStep % 2;
        try {
            // The tag is cleared before the callback runs, so if the callback throws, the tag
            // stays removed and control falls through to the "095" report below.
            PreferenceStore.getInstance().remove(tag);
            if (MHB.fetchDataCallback != null) {
                MHB.fetchDataCallback.onFetchDataSuccess(stream, fileNo);
            }

            owner.deleteFile(pendingId);
            owner.hideDialog();
            return;
        } catch (Exception e) {
        }

        // Reached only when one of the success steps above throws.
        owner.handleResult("095");
        owner.deleteFile(pendingId);
    }

    @Override
    public final void onSuccess() {
        int step = cursorBackup + 99;
        cursor = step % 128;
        int parity = step % 2;
        // Always reports "99" and deletes the pending file, whatever the parity.
        this.owner.handleResult("99");
        this.owner.deleteFile(this.pendingId);
        int nextStep = cursorBackup + 123;
        cursor = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    // Decodes an obfuscated string constant from the static tables.
    private static String decodeString(int length, int first, int index, byte xorValue, short addend) {
        StringBuilder builder = new StringBuilder();
        // count is the number of chars to produce. For example, length -14 with shiftKey 13 gives
        // count -1, which switches to reading the count from the table at offsetKey + index.
        int count = length + shiftKey;
        boolean lookup;
        if (count == -1) {
            int step = cursor + 47;
            cursorBackup = step % 128;
            int parity = step % 2;
            int nextStep = cursorBackup + 53;
            cursor = nextStep % 128;
            int nextParity = nextStep % 2;
            lookup = true;
        } else {
            lookup = false;
        }

        if (lookup) {
            if (byteTable != null) {
                count = (byte) (byteTable[offsetKey + index] + shiftKey);
            } else {
                count = (short) (shortTable[offsetKey + index] + shiftKey);
            }
        }

        if (count > 0) {
            int position = index + count - 2 + offsetKey + (lookup ? 1 : 0);
            // The first char is first offset by xorKey. Each later char is the previous one plus
            // (table entry + addend) xor xorValue, reading the table backwards from position.
            char current = (char) (first + xorKey);
            builder.append(current);
            int produced = 1;
            while (produced < count) {
                int step = cursor + 21;
                cursorBackup = step % 128;
                if (step % 2 != 0) {
                    byte[] table = byteTable;
                    // throws NullPointerException on this branch
                    ((ConfirmReceiptCallback) null).superHashCode();
                    if (table == null) {
                        current += (short) (shortTable[position] + addend) ^ xorValue;
                        position--;
                    } else {
                        current += (byte) (byteTable[position] + addend) ^ xorValue;
                        position--;
                    }
                } else if (byteTable == null) {
                    current += (short) (shortTable[position] + addend) ^ xorValue;
                    position--;
                } else {
                    current += (byte) (byteTable[position] + addend) ^ xorValue;
                    position--;
                }
                builder.append(current);
                produced++;
                int nextStep = cursor + 85;
                cursorBackup = nextStep % 128;
                int nextParity = nextStep % 2;
            }
        }

        return builder.toString();
    }

    private int superHashCode() {
        return super.hashCode();
    }

    static {
        byte[] emptyTable = new byte[]{};
        byteTable = emptyTable;
        shortTable = null;
    }
}
