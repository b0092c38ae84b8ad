/*
 * Handles the server reply to the request sent by requestMedicalData. onFailure parses the reply
 * into a map and compares one field with an expected code. On a match, the status field decides
 * whether to turn the "sub" JSON into medicalInfoList and start ProductionListLoader on a new
 * thread, or to count a retry through the timer, with up to three retries. When the code does not
 * match, the parsed message is shown. Any exception, and also onSuccess, ends in a retry-or-back
 * dialog. Afterwards the select-all and confirm buttons are enabled and styled by whether
 * medicalInfoList holds data.
 */
package com.calvazo.mhbsdk;

import com.cipher.runtime.CipherKeySchedule;
import com.calvazo.mhbsdk.api.ApiRequest;
import com.calvazo.mhbsdk.util.DialogHelper;
import com.calvazo.mhbsdk.util.parser.ResponseParser;

import java.util.AbstractMap;
import java.util.List;

final class ProductionResponseCallback implements ApiRequest.ResponseCallback {
    private static long cipherKey2;

    private static char cipherKey1 = 58361;

    ProductionResponseCallback(MedicalDataProductionActivity medicalDataProductionActivity) {

        this.owner = medicalDataProductionActivity;
    }

    public final void onFailure(String result) {
        try {

            AbstractMap resultMap = ResponseParser.parse(result);

            // The key and the expected value both come from decodeText. A missing key yields null,
            // and the resulting exception leads to the error dialog in the catch block.
            if (((String) resultMap.get(decodeText('\0', -2039435846, "", "", "\0\0\0\0").intern()))
                    .equals(decodeText('\ufb91', 0, "", "", "\0\0\0\0").intern())) {

                String status = (String) resultMap.get("");
                boolean noStatus = status == null || status.equals("");

                if (noStatus || !status.equals("")) {

                    // Gson maps the sub string to a list through the element type supplied by
                    // MedicalInfoListType.
                    owner.medicalInfoList = (List) owner.gson.fromJson((String) resultMap.get("sub")
                            , new MedicalInfoListType(this).getType()
                    );

                    // The dialog is shown again here, and the loader dismisses it when it
                    // finishes.
                    owner.progressDialog.show();
                    new Thread(new ProductionListLoader(this)).start();
                } else {
                    owner.retryCount++;
                    // The first and second counts restart the 3.5 second timer. The third count
                    // reaches 3, which stops the automatic retries and asks the user instead.
                    if (owner.retryCount < 3) {
                        owner.retryTimer.start();
                    } else {
                        owner.progressDialog.dismiss();

                        DialogHelper.showTwoChoice(
                                owner.activity
                                , owner.getString(R.string.nhisdk_data_production_server_busy)
                                , owner.getString(R.string.nhisdk_data_production_re_try)
                                , owner.getString(R.string.nhisdk_data_production_back)
                                , new ServerBusyRetryListener(owner)
                                , new ServerBusyCloseListener(owner)
                        );
                    }
                }
            } else {
                owner.showError((String) resultMap.get(""));
            }

        } catch (Exception e) {
            owner.progressDialog.dismiss();
            DialogHelper.showTwoChoice(
                    owner.activity
                    , owner.getString(R.string.nhisdk_error_code_095)
                    , owner.getString(R.string.nhisdk_data_production_re_try)
                    , owner.getString(R.string.nhisdk_data_production_back)
                    , new ErrorRetryListener(owner)
                    , new ErrorCloseListener(owner)
            );
        }

        // Runs after every path, the catch path included, and reads medicalInfoList as it was just
        // parsed, before the loader has finished preparing it.
        if (owner.medicalInfoList != null && owner.medicalInfoList.size() > 0) {
            owner.allCheckButton.setEnabled(true);
            owner.allCheckText.setBackgroundResource(R.drawable.nhisdk_medical_dynamin_grid_check_bg);
            owner.allCheckText.setTextColor(owner.activity.getResources().getColor(android.R.color.white));

            owner.makeSureButton.setEnabled(true);
            owner.makeSureText.setBackgroundResource(R.drawable.bg_bottom_btn_right);
        } else {
            owner.allCheckButton.setEnabled(false);
            owner.allCheckText.setBackgroundResource(R.drawable.nhisdk_data_production_all_check_bg);
            owner.allCheckText.setTextColor(owner.activity.getResources().getColor(android.R.color.darker_gray));

            owner.makeSureButton.setEnabled(false);
            owner.makeSureText.setBackgroundResource(R.drawable.bg_bottom_btn_right_enable);
        }
    }

    /**
     * Closes the progress dialog and offers the same retry-or-back choice as the exception path.
     */
    public final void onSuccess() {
        owner.progressDialog.dismiss();
        DialogHelper.showTwoChoice(
                owner.activity
                , owner.getString(R.string.nhisdk_error_code_099)
                , owner.getString(R.string.nhisdk_data_production_re_try)
                , owner.getString(R.string.nhisdk_data_production_back)
                , new ErrorRetryListener(owner)
                , new ErrorCloseListener(owner)
        );
    }

    final MedicalDataProductionActivity owner;

    private static int encryptLength2;

    /**
     * Derives text from the chars of one. The chars of two and three are cloned; the first char of
     * the three copy is XORed with magicCode, and magicNumber is added to the third char of the
     * two copy. For each position, CipherKeySchedule.expand updates the copies, and the output
     * char is one's char XORed with a char from the three copy and with the three static key
     * values. two needs at least three chars and three at least four.
     */
    private static String decodeText(char magicCode, int magicNumber, String one, String three, String two) {
        char oneChars[] = two != null ? two.toCharArray() : null;
        char threeChars[] = three != null ? three.toCharArray() : null;
        char twoChars[] = one != null ? one.toCharArray() : null;
        char threeCopy[] = (char[]) threeChars.clone();
        char oneCopy[] = (char[]) oneChars.clone();
        threeCopy[0] = (char) (threeCopy[0] ^ magicCode);
        oneCopy[2] = (char) (oneCopy[2] + magicNumber);
        int length = twoChars.length;
        char array[] = new char[length];

        for (int loc = 0; loc < length; loc++) {
            CipherKeySchedule.expand(threeCopy, oneCopy, loc);
            array[loc] = (char) (twoChars[loc] ^ threeCopy[(loc + 3) % 4] ^ cipherKey2 ^ encryptLength2 ^ cipherKey1);
        }
        return new String(array);
    }
}
