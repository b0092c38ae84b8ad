/*
 * Handles the server reply to the request sent by CardLoginActivity.login. The reply arrives in
 * onFailure, which parses it with ResponseParser, compares a status field, then reads the first
 * decoded sub record for an error message or a token. When that record is accepted, it sets the
 * MHB session fields, stores or blanks the remembered card number, and opens PlanSelectActivity
 * for a result that CardLoginActivity.onActivityResult handles. onSuccess only shows a fixed
 * error.
 */
package com.calvazo.mhbsdk;

import android.content.Intent;
import android.text.TextUtils;

import com.calvazo.mhbsdk.api.ApiRequest;
import com.calvazo.mhbsdk.util.KeyStoreCrypto;
import com.calvazo.mhbsdk.util.parser.ResponseParser;
import com.calvazo.mhbsdk.util.PreferenceStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

final class LoginResponseCallback
        implements ApiRequest.ResponseCallback
{
    private static char[] charTable = {};
    private CardLoginActivity cardLogin;
    private String idNumber;

    LoginResponseCallback(CardLoginActivity owner, String identityCardNo)
    {
        cardLogin = owner;
        idNumber = identityCardNo;
    }

    @Override
    public final void onFailure(String response)
    {
        List list;
        try
        {
            // A status that does not match shows rMsg; any exception here, such as a missing key
            // or an empty sub list, falls through to error 095.
            Map map = ResponseParser.parse(response);
            if (!((String) map.get(decodeString(new int[]{}, false, "").intern()))
                    .equals(decodeString(new int[]{}, true, "").intern()))
            {
                cardLogin.showLoginFailed((String) map.get("rMsg"));
                return;
            }
            list = ResponseParser.decode((String) map.get("sub"));
            // A non-empty oMsg in the first sub record counts as a failure and is shown as is.
            if (!TextUtils.isEmpty((CharSequence) ((HashMap) list.get(0)).get("oMsg")))
            {
                cardLogin.showLoginFailed((String) ((HashMap) list.get(0)).get("oMsg"));
                return;
            }
        }
        catch (Exception e)
        {
            cardLogin.showLoginFailed(cardLogin.getString(R.string.nhisdk_error_code_095));
            return;
        }
        try
        {
            MHB.userId = (String) ((HashMap) list.get(0)).get("oToken");
            MHB.token = idNumber;
            // Stays false when remember is unchecked or any encryption step throws, so the stored
            // value is blanked below and no stale number is left behind.
            boolean cardNoSaved = false;
            if (cardLogin.rememberCardNoCheckBox.isChecked())
            {
                try
                {
                    // Saved with dashes so loadSavedCardNo can split it back into three boxes.
                    String cardNo = cardLogin.cardNoEdit1.getText() + "-" + cardLogin.cardNoEdit2.getText() + "-" + cardLogin.cardNoEdit3.getText();
                    // AES-GCM with the keystore key; init picks a fresh IV, which is stored with
                    // setKeyBytes because decrypting GCM data needs the same IV.
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, KeyStoreCrypto.getOrCreateSecretKey());
                    PreferenceStore.getInstance().setKeyBytes(cipher.getIV());
                    PreferenceStore.getInstance().putString("HEALTH_CARD_NUMBER",
                            PreferenceStore.bytesToHex(cipher.doFinal(cardNo.getBytes("UTF-8"))));
                    PreferenceStore.hexToBytes(PreferenceStore.getInstance().getString("HEALTH_CARD_NUMBER"));
                    cardNoSaved = true;
                }
                catch (Exception e)
                {
                    // the stored card number is cleared below
                }
            }
            if (!cardNoSaved)
            {
                PreferenceStore.getInstance().putString("HEALTH_CARD_NUMBER", "");
            }
            // The result comes back to CardLoginActivity.onActivityResult.
            cardLogin.activity.startActivityForResult(new Intent(cardLogin.activity, PlanSelectActivity.class), CardLoginActivity.requestCode);
        }
        catch (Exception e)
        {
            cardLogin.showLoginFailed(cardLogin.getString(R.string.nhisdk_error_code_095));
        }
    }

    @Override
    public final void onSuccess()
    {
        cardLogin.showLoginFailed(cardLogin.getString(R.string.nhisdk_error_code_099));
    }

    // Decodes a string from the obfuscated character table.
    private static String decodeString(int[] params, boolean reverse, String mask)
    {
        try
        {
            // A null mask skips the unmasking step; the mask's bytes are read one per output
            // character.
            byte[] maskBytes = mask != null ? mask.getBytes("ISO-8859-1") : null;
            // params holds start, length, shift and rotation in that order.
            int start = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] chars = new char[length];
            System.arraycopy(charTable, start, chars, 0, length);
            if (maskBytes != null)
            {
                char[] unmasked = new char[length];
                char previous = '\0';
                for (int i = 0; i < length; i++)
                {
                    if (maskBytes[i] == 1)
                    {
                        // Each character is doubled, plus 1 where the mask byte is 1, minus the
                        // previous output; for table chars 5 and 9 with mask bytes 1 and 0 this
                        // gives 11, then 18 - 11 = 7.
                        unmasked[i] = (char) ((chars[i] << 1) + 1 - previous);
                    }
                    else
                    {
                        unmasked[i] = (char) ((chars[i] << 1) - previous);
                    }
                    previous = unmasked[i];
                }
                chars = unmasked;
            }
            if (rotation > 0)
            {
                char[] copy = new char[length];
                System.arraycopy(chars, 0, copy, 0, length);
                // Rotates left by rotation; with length 5 and rotation 2, rest is 3 and "abcde"
                // becomes "cdeab".
                int rest = length - rotation;
                System.arraycopy(copy, 0, chars, rest, rotation);
                System.arraycopy(copy, rotation, chars, 0, rest);
            }
            if (reverse)
            {
                char[] reversed = new char[length];
                for (int i = 0; i < length; i++)
                {
                    reversed[i] = chars[length - i - 1];
                }
                chars = reversed;
            }
            if (shift > 0)
            {
                for (int i = 0; i < length; i++)
                {
                    // Subtracts the shift value (params[2]) from every character after the
                    // rotation and reversal.
                    chars[i] -= params[2];
                }
            }
            return new String(chars);
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The unchecked cast to T lets any Throwable, checked ones included, leave decodeString
        // unchanged and unwrapped; the declared RuntimeException return type is never actually
        // produced.
        throw (T) thrown;
    }

}
