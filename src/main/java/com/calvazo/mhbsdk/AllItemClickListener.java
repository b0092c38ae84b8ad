/*
 * Handles taps on the all-items button of the plan selection screen. If MHB reports no pending
 * user ID, it shows the over-production notice through PlanSelectActivity.showNoticeDialog.
 * Otherwise it serializes a CategoryGroup with an empty all-category value and no sub entries
 * using the activity's Gson. It then starts DataDownloadStatementActivity for result under
 * requestDetail. The bundle key comes from decodeString, which shares the static cursor and
 * cursorBackup counters with onClick.
 */
package com.calvazo.mhbsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cipher.core.BlockCipher;
import com.calvazo.mhbsdk.domain.CategoryGroup;

//AllItemClickListener
final class AllItemClickListener implements View.OnClickListener {
    /**
     * cursor and cursorBackup are kept in 0 to 127 by % 128 at each step, and their parity picks
     * between branches in both methods.
     */
    private static int cursorBackup;
    private static int[] table;
    private static int cursor = 1;
    private PlanSelectActivity activity;

    AllItemClickListener(PlanSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int step = cursor + 71;
        cursorBackup = step % 128;
        checked: {
            // With cursor at its initial value 1, step is 72, so the first tap takes this even
            // branch.
            if (step % 2 == 0) {
                if (MHB.hasPendingUserId()) {
                    break checked;
                }
            } else {
                boolean hasPending = MHB.hasPendingUserId();
                // throws NullPointerException on this branch
                ((AllItemClickListener) null).superHashCode();
                if (hasPending) {
                    break checked;
                }
            }

            PlanSelectActivity owner = this.activity;
            PlanSelectActivity.showNoticeDialog(owner, owner.getString(R.string.nhisdk_over_produce_number));
            int nextStep = cursor + 109;
            cursorBackup = nextStep % 128;
            int nextParity = nextStep % 2;
            return;
        }

        // Reached only when a pending user ID exists; the request asks for every category, so
        // allCtgy is empty and sub is null.
        CategoryGroup categoryGroup = new CategoryGroup();
        categoryGroup.setAllCtgy("");
        categoryGroup.setSub(null);
        this.activity.gson.toJson(categoryGroup);
        Bundle bundle = new Bundle();
        bundle.putString(decodeString(new int[]{}, 26).intern(), this.activity.gson.toJson(categoryGroup));
        Activity context = this.activity.activity;
        int requestCode = PlanSelectActivity.requestDetail;
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(context, DataDownloadStatementActivity.class);
        // The result comes back to PlanSelectActivity.onActivityResult under requestDetail.
        context.startActivityForResult(intent, requestCode);
    }

    // Decodes an obfuscated string constant with the block cipher and the static key table.
    private static String decodeString(int[] encoded, int length) {
        int step = cursor + 77;
        cursorBackup = step % 128;
        char[] block;
        char[] result;
        int[] keys;
        int index;
        if (step % 2 != 0) {
            block = new char[2];
            result = new char[encoded.length + 0];
            keys = (int[]) table.clone();
            index = 1;
        } else {
            block = new char[4];
            result = new char[encoded.length << 1];
            keys = (int[]) table.clone();
            index = 0;
        }

        while (index < encoded.length) {
            int loopStep = cursorBackup + 91;
            cursor = loopStep % 128;
            int loopParity = loopStep % 2;
            // Each int carries two chars, high 16 bits first, so one pair of ints fills the
            // four-char block given to BlockCipher.process with the copied key table; the block is
            // then read back as output.
            block[0] = (char) (encoded[index] >> 16);
            block[1] = (char) encoded[index];
            int next = index + 1;
            block[2] = (char) (encoded[next] >> 16);
            block[3] = (char) encoded[next];
            BlockCipher.process(block, keys, false);
            // Pair index i lands at output positions 2i to 2i+3; for index 2 that is result[4]
            // through result[7].
            int target = index << 1;
            result[target] = block[0];
            result[target + 1] = block[1];
            result[target + 2] = block[2];
            result[target + 3] = block[3];
            index += 2;
            int endStep = cursor + 19;
            cursorBackup = endStep % 128;
            int endParity = endStep % 2;
        }

        // Only the first length chars are kept, dropping any extra chars filled by the last block.
        return new String(result, 0, length);
    }

    private int superHashCode() {
        return super.hashCode();
    }

    static {
        int[] emptyTable = new int[]{};
        table = emptyTable;
    }
}
