/*
 * Reacts to the server reply for a data download request made for the tag it was built with.
 * onFailure parses the reply; if a status field does not equal its expected value, it forwards
 * that field to owner.handleResult. Otherwise it decodes the sub list and branches on the oType of
 * its first entry. Type 1 saves the file and asks MHB to confirm receipt. Other types map to
 * result codes such as "04" for 2 and "206" for 4, while an unknown type or any exception reports
 * "095", and onSuccess reports "99".
 */
package com.calvazo.mhbsdk;

import com.calvazo.mhbsdk.api.ApiRequest;
import com.calvazo.mhbsdk.util.parser.ResponseParser;

import java.io.FileInputStream;
import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.HashMap;

final class DownloadResponseCallback implements ApiRequest.ResponseCallback {
    private String tag;
    private MHB owner;
    /**
     * Shared counters kept in 0 to 127; their parity picks between branches in the methods below.
     */
    private static int cursor = 1;
    private static int cursorBackup;
    private static char[] charTable;
    private static boolean useByteTable;
    private static int shiftAmount;
    private static boolean bytesInput;

    DownloadResponseCallback(MHB owner, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public final void onFailure(String response) {
        int step = cursor + 33;
        cursorBackup = step % 128;
        int parity = step % 2;

        try {
            AbstractMap map = ResponseParser.parse(response);
            boolean equals = ((String) map.get(decodeString(127, null, null, "").intern()))
                    .equals(decodeString(127, null, null, "").intern());
            if (!equals) {
                this.owner.handleResult((String) map.get(decodeString(127, null, null, "").intern()));
                return;
            }

            // sub is decoded into a list of maps whose first entry drives the checks below; an
            // empty list throws and ends in "095".
            AbstractList list = ResponseParser.decode((String) map.get("sub"));
            if (((HashMap) list.get(0)).get("oType") != null) {
                int typeStep = cursor + 5;
                cursorBackup = typeStep % 128;
                int typeParity = typeStep % 2;
                if (((String) ((HashMap) list.get(0)).get("oType")).equals("1")) {
                    // Size defaults to 0, so a missing or non-numeric oFileSize, which makes
                    // Long.valueOf throw NumberFormatException, still lets the file be saved with
                    // size 0.
                    Number fileSize = Long.valueOf("0");
                    try {
                        fileSize = Long.valueOf((String) ((HashMap) list.get(0)).get("oFileSize"));
                    } catch (Exception e) {
                    }

                    // saveFile receives the name, the size and the oFile content. Its returned
                    // stream and the file name are passed on to confirmReceipt together with this
                    // callback's tag.
                    FileInputStream fileStream =
                            this.owner.saveFile((String) ((HashMap) list.get(0)).get("oFileName"),
                                    fileSize.longValue(),
                                    (String) ((HashMap) list.get(0)).get("oFile"));
                    this.owner.confirmReceipt(this.tag, fileStream, (String) ((HashMap) list.get(0)).get("oFileName"), (String) ((HashMap) list.get(0)).get(""));
                    return;
                }
            }

            if (((HashMap) list.get(0)).get("oType") != null) {
                int typeStep = cursorBackup + 107;
                cursor = typeStep % 128;
                int typeParity = typeStep % 2;
                if (((String) ((HashMap) list.get(0)).get("oType")).equals("2")) {
                    int resultStep = cursorBackup + 103;
                    cursor = resultStep % 128;
                    int resultParity = resultStep % 2;
                    this.owner.handleResult("04");
                    return;
                }
            }

            if (((HashMap) list.get(0)).get("oType") != null) {
                int typeStep = cursor + 65;
                cursorBackup = typeStep % 128;
                int typeParity = typeStep % 2;
                if (typeParity != 0
                        ? ((String) ((HashMap) list.get(1)).get("oType")).equals("3")
                        : ((String) ((HashMap) list.get(0)).get("oType")).equals("3")) {
                    this.owner.handleResult("05");
                    return;
                }
            }

            // Type 4 is the last value checked; a null or unmatched oType reports "095".
            if (((HashMap) list.get(0)).get("oType") == null
                    || !((String) ((HashMap) list.get(0)).get("oType")).equals("4")) {
                this.owner.handleResult("095");
                return;
            }

            int typeStep = cursor + 93;
            cursorBackup = typeStep % 128;
            int typeParity = typeStep % 2;
            if (typeParity == 0) {
                this.owner.handleResult("206");
            } else {
                this.owner.handleResult("206");
                // throws NullPointerException on this branch
                int length = ((Object[]) null).length;
            }
        } catch (Exception e) {
            // Any failure, such as a missing field, a bad cast or an empty list, is printed and
            // reported as "095".
            e.printStackTrace();
            this.owner.handleResult("095");
        }
    }

    @Override
    public final void onSuccess() {
        int step = cursor + 117;
        cursorBackup = step % 128;
        if (step % 2 != 0) {
            this.owner.handleResult("99");
            // throws ArithmeticException on this branch
            int quotient = 58 / 0;
        } else {
            this.owner.handleResult("99");
        }
    }

    // Decodes an obfuscated string constant from the static tables.
    private static String decodeString(int offset, int[] codes, String chars, String bytesText) {
        try {
            // ISO-8859-1 maps each char from 0 to 255 to one byte of the same value, so the text
            // converts to bytes without loss.
            byte[] bytes = bytesText != null ? bytesText.getBytes("ISO-8859-1") : null;
            char[] input = null;
            if (chars != null) {
                int step = cursor + 83;
                cursorBackup = step % 128;
                int parity = step % 2;
                input = chars.toCharArray();
            }

            char[] table = charTable;
            int shift = shiftAmount;
            int index = 0;
            // The static block sets bytesInput to true, so the bytes path at the end is the one
            // taken; the char and int paths run only when bytesInput is false.
            if (!bytesInput) {
                if (useByteTable) {
                    int length = input.length;
                    char[] out = new char[length];
                    while (index < length) {
                        int step = cursorBackup + 103;
                        cursor = step % 128;
                        if (step % 2 == 0) {
                            out[index] = (char) (table[input[(length >>> 0) / index] << offset] >> shift);
                            index += 54;
                            continue;
                        }
                        // Output is built in reverse: out[i] comes from input[length-1-i], mapped
                        // through the table at that value minus offset and then lowered by shift.
                        out[index] = (char) (table[input[length - 1 - index] - offset] - shift);
                        index++;
                    }
                    return new String(out);
                }

                int length = codes.length;
                char[] out = new char[length];
                while (index < length) {
                    int step = cursor + 69;
                    cursorBackup = step % 128;
                    if (step % 2 != 0) {
                        out[index] = (char) (table[codes[length * 1 >>> index] << offset] + shift);
                        index += 60;
                        continue;
                    }
                    out[index] = (char) (table[codes[length - 1 - index] - offset] - shift);
                    index++;
                }
                return new String(out);
            }

            int length = bytes.length;
            char[] out = new char[length];
            int position = 0;
            while (position < length) {
                int step = cursor + 11;
                cursorBackup = step % 128;
                if (step % 2 != 0) {
                    out[position] = (char) (table[bytes[length % 1 % position] % offset] / shift);
                    position += 121;
                    continue;
                }
                // The bytes path uses the same reversal: with length 3, out[0] reads bytes[2] and
                // out[2] reads bytes[0], each moved by offset into the table and reduced by shift.
                out[position] = (char) (table[bytes[length - 1 - position] + offset] - shift);
                position++;
            }
            return new String(out);
        } catch (Throwable thrown) {
            // The original Throwable leaves unchanged, so checked exceptions such as
            // UnsupportedEncodingException pass out without being wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is erased, so no type check happens at run time and any Throwable is thrown as
     * is. The RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        charTable = new char[0];
        useByteTable = true;
        shiftAmount = 9;
        bytesInput = true;
    }
}
