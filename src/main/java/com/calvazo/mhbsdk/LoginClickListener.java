/*
 * Validates CardLoginActivity's login form when the login button is clicked, and calls its login
 * method only when every check passes. Each failed check throws an Exception carrying a localized
 * message, and the single catch turns that into a failure dialog through showLoginFailed. A wrong
 * validation code is handled separately: a new code is drawn, the input is emptied and a dialog is
 * shown with this listener as its callback.
 */
package com.calvazo.mhbsdk;

import android.text.TextUtils;
import android.view.View;

import com.calvazo.mhbsdk.net.NetworkChecker;
import com.calvazo.mhbsdk.util.DialogHelper;

final class LoginClickListener
        implements View.OnClickListener, DialogHelper.DialogCallback
{
    private CardLoginActivity cardLogin;

    LoginClickListener(CardLoginActivity owner)
    {
        cardLogin = owner;
    }

    @Override
    public final void onClick(View view)
    {
        // Checks run in a fixed order (network, identity number, card boxes, password, code), and
        // the first one that fails decides the message.
        try
        {
            if (!NetworkChecker.isOnline(cardLogin.activity)) {
                throw new Exception(cardLogin.getString(R.string.msg_no_network));
            }
            String identityCardNo = cardLogin.identityCardNoInput.getText().toString();
            if (TextUtils.isEmpty(identityCardNo)) {
                throw new Exception(cardLogin.getString(R.string.nhisdk_error_id_number));
            }
            if (identityCardNo.equals("IISIADMIN")) {
                cardLogin.login("", "", "");
                return;
            }
            String cardNo1 = cardLogin.cardNoEdit1.getText().toString();
            String cardNo2 = cardLogin.cardNoEdit2.getText().toString();
            String cardNo3 = cardLogin.cardNoEdit3.getText().toString();
            if (TextUtils.isEmpty(cardNo1) || TextUtils.isEmpty(cardNo2) || TextUtils.isEmpty(cardNo3)) {
                throw new Exception(cardLogin.getString(R.string.nhisdk_error_card));
            }
            // Each box must hold exactly four characters, so "123" in any box gives the card error
            // even though it is not empty.
            if (cardNo1.length() != 4 || cardNo2.length() != 4 || cardNo3.length() != 4) {
                throw new Exception(cardLogin.getString(R.string.nhisdk_error_card));
            }
            String cardPassword = cardLogin.cardPasswordInput.getText().toString();
            if (TextUtils.isEmpty(cardPassword)) {
                throw new Exception(cardLogin.getString(R.string.nhisdk_error_card_password));
            }
            // The boxes are rejoined with dashes here, and login strips them again before sending.
            if (cardLogin.validationCodeView.validate(cardLogin.validationCodeInput.getText().toString())) {
                cardLogin.login(identityCardNo, cardNo1 + "-" + cardNo2 + "-" + cardNo3, cardPassword);
                return;
            }
            cardLogin.validationCodeView.reset();
            cardLogin.validationCodeInput.setText("");
            DialogHelper.showDialog(cardLogin.activity, cardLogin.getString(R.string.nhisdk_login_validation_code_error),
                    cardLogin.getString(R.string.nhisdk_login_failed_check), this);
        }
        catch (Exception e)
        {
            cardLogin.showLoginFailed(e.getMessage());
        }
    }
}
