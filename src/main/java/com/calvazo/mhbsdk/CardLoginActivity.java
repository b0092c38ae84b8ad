/*
 * Shows a health-card login screen that collects an identity number, a card number split over
 * three four-digit boxes, a card password and a code checked by ValidationCodeView. The login
 * button hands off to LoginClickListener, which checks the fields and calls login. login sends the
 * request through ApiRequest with a LoginResponseCallback, and that callback reads this activity's
 * package-private views and fields again. A card number remembered from an earlier session is
 * decrypted through KeyStoreCrypto and split back into the three boxes. When PlanSelectActivity
 * returns, onActivityResult clears the MHB session fields and then either finishes or resets the
 * form.
 */
package com.calvazo.mhbsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calvazo.mhbsdk.api.ApiRequest;
import com.calvazo.mhbsdk.api.ServerUrls;
import com.calvazo.mhbsdk.util.DialogHelper;
import com.calvazo.mhbsdk.util.KeyStoreCrypto;
import com.calvazo.mhbsdk.util.MaskTransformationMethod;
import com.calvazo.mhbsdk.util.PreferenceStore;
import com.calvazo.mhbsdk.util.ValidationCodeView;

import java.util.HashMap;

public class CardLoginActivity extends AppCompatActivity {
    /**
     * Read only by decodeString, together with xorKey; decodeString indexes into it from offset
     * for length characters.
     */
    private static char[] charTable = {};
    private static long xorKey = -382200552066263394L;
    ImageView cardNoShowHideImage;
    private RelativeLayout closeButton;
    private RelativeLayout helpButton;
    TextView    cardNoHint;
    LinearLayout cardNoInputLayout;
    private LinearLayout loginInputLayout;
    private LinearLayout maintenancePeriodLayout;
    private LinearLayout bottomButtonBar;
    /**
     * These views are package-private because LoginClickListener and LoginResponseCallback read
     * them directly from this activity.
     */
    EditText identityCardNoInput;
    EditText cardNoEdit1, cardNoEdit2, cardNoEdit3;
    EditText cardPasswordInput;
    EditText validationCodeInput;
    ValidationCodeView validationCodeView;
    private TextView reproduceValidationCodeView;
    private TextView maintenanceMsgView;
    CheckBox rememberCardNoCheckBox;
    private RelativeLayout loginButton;
    private RelativeLayout cardNoShowHideButton;
    private RelativeLayout clearButton;
    Activity activity;

    /**
     * Passed straight to setPasswordVisible, so true shows the card-number boxes as plain digits
     * and the starting value false masks them.
     */
    boolean passwordHidden = false;
    private Gson gson;
    /**
     * Static so LoginResponseCallback can use it when it starts PlanSelectActivity for a result.
     */
    static int requestCode = 5006;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An isCloseApp extra set to true makes the activity finish as soon as it is created.
        if (getIntent().getExtras()!=null&& getIntent().getExtras().getBoolean("isCloseApp", false)){
            finish();
        }
        activity = this;
        gson = new Gson();
        setContentView(R.layout.activity_login_sdk);
        cardNoShowHideImage = findViewById(R.id.nhisdk_card_no_show_hide_img);
        maintenanceMsgView = findViewById(R.id.maintenance_msg);
        cardNoHint = findViewById(R.id.nhisdk_card_no_hint);
        cardNoInputLayout = findViewById(R.id.nhisdk_card_no_input_layout);
        loginInputLayout = findViewById(R.id.nhisdk_login_input_layout);
        maintenancePeriodLayout = findViewById(R.id.maintenance_period_layout);
        bottomButtonBar = findViewById(R.id.nhisdk_bottom_btn_bar);
        closeButton = findViewById(R.id.nhisdk_close_btn);
        helpButton = findViewById(R.id.nhisdk_help_btn);
        cardNoShowHideButton = findViewById(R.id.nhisdk_card_no_show_hide_btn);
        clearButton = findViewById(R.id.nhisdk_clear_btn);
        loginButton = findViewById(R.id.nhisdk_login_btn);
        identityCardNoInput = findViewById(R.id.nhisdk_identity_card_no);
        // Forces the identity number to upper case and caps it at 10 characters, for typed and
        // pasted text alike.
        identityCardNoInput.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(10)});
        cardNoEdit1 = findViewById(R.id.nhisdk_card_no_edit1);
        cardNoEdit2 = findViewById(R.id.nhisdk_card_no_edit2);
        cardNoEdit3 = findViewById(R.id.nhisdk_card_no_edit3);
        cardPasswordInput = findViewById(R.id.nhisdk_card_password);
        validationCodeInput = findViewById(R.id.nhisdk_validation_code_input);
        validationCodeView = findViewById(R.id.nhisdk_validation_code);
        reproduceValidationCodeView = findViewById(R.id.nhisdk_re_produce_validation_code);
        rememberCardNoCheckBox = findViewById(R.id.nhisdk_remember_card_no);

        // Runs only after every findViewById above, because it writes into the checkbox, hint and
        // card boxes.
        loadSavedCardNo();
        setPasswordVisible(passwordHidden);
        // The identity number is shown plainly only while its field has focus;
        // MaskTransformationMethod hides it again once focus leaves.
        identityCardNoInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    identityCardNoInput.setTransformationMethod(new HideReturnsTransformationMethod());
                } else {
                    identityCardNoInput.setTransformationMethod(new MaskTransformationMethod());
                }
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing reports RESULT_OK to whoever started this screen.
                setResult(RESULT_OK);
                finish();

            }
        });
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(activity,LoginDescriptionActivity.class);
                startActivity(intent);
            }
        });
        // Tapping the hint swaps it for the three card boxes and puts the cursor in the first one.
        cardNoHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardNoHint.setVisibility(View.GONE);
                cardNoInputLayout.setVisibility(View.VISIBLE);
                cardNoEdit1.requestFocus();
            }
        });
        // Each box moves focus forward once it holds 4 characters (first to second, second to
        // third, third to password); deleting never moves focus back.
        cardNoEdit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() == 4)
                    cardNoEdit2.requestFocus();
            }
        });
        cardNoEdit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() == 4)
                    cardNoEdit3.requestFocus();
            }
        });
        cardNoEdit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() == 4)
                    cardPasswordInput.requestFocus();
            }
        });
        cardNoShowHideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag and the icon together, then reapplies masking; for example, from
                // the starting false the first tap sets true, shows the no_see icon and unmasks
                // the digits.
                if (passwordHidden) {
                    passwordHidden = false;
                    cardNoShowHideImage.setImageResource(R.drawable.nhisdk_icon_see);
                } else {
                    passwordHidden = true;
                    cardNoShowHideImage.setImageResource(R.drawable.nhisdk_icon_no_see);
                }
                setPasswordVisible(passwordHidden);
            }
        });
        reproduceValidationCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validationCodeView.reset();
            }
        });
        // The listener keeps this activity so it can read the inputs and call login.
        loginButton.setOnClickListener(new LoginClickListener(this));
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearInputs();
            }
        });
        // An empty MHB.cachedData shows the maintenance panel in place of the login inputs.
        if (MHB.cachedData.equals("")) {
            maintenancePeriodLayout.setVisibility(View.VISIBLE);
            loginInputLayout.setVisibility(View.GONE);
        } else {
            maintenancePeriodLayout.setVisibility(View.GONE);
            loginInputLayout.setVisibility(View.VISIBLE);
        }
        // Only records whose oType is empty are used; each one overwrites the text, so the last
        // such record decides the message shown.
        if(MHB.records!=null){
            for(HashMap<String,String> record: MHB.records){
                if(!record.get("oType").equals("")){
                    continue;
                }
                String maintenanceMsg=record.get("oMsg");
                maintenanceMsgView.setText(maintenanceMsg);
            }
        }
        // When the stored first-enter value is empty, the description screen opens on top of this
        // one; any exception from the store is printed and the login screen stays.
        try {
            //首次使用App
            if(TextUtils.isEmpty(PreferenceStore.getInstance().getFirstEnterPage())||PreferenceStore.getInstance().getFirstEnterPage().equals("")){
                PreferenceStore.getInstance().setFirstEnterPage("");
                Intent intent = new Intent();
                intent.setClass(activity,LoginDescriptionActivity.class);
                startActivity(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Resets every input, folds the card boxes back behind the hint, unchecks remember and draws a
     * new code; the stored card number itself is left alone.
     */
    final void clearInputs() {
        identityCardNoInput.setText("");
        cardPasswordInput.setText("");
        cardNoHint.setVisibility(View.VISIBLE);
        cardNoInputLayout.setVisibility(View.GONE);
        cardNoEdit1.setText("");
        cardNoEdit2.setText("");
        cardNoEdit3.setText("");
        validationCodeInput.setText("");
        rememberCardNoCheckBox.setChecked(false);
        if (validationCodeView != null) {
            validationCodeView.reset();
        }
    }

    /**
     * true removes the transformation so digits show; false applies password dots; only the three
     * card boxes are affected.
     */
    final void setPasswordVisible(boolean visible) {
        cardNoEdit1.setTransformationMethod(visible ? null : PasswordTransformationMethod.getInstance());
        cardNoEdit2.setTransformationMethod(visible ? null : PasswordTransformationMethod.getInstance());
        cardNoEdit3.setTransformationMethod(visible ? null : PasswordTransformationMethod.getInstance());
    }

    /**
     * An empty decrypted value means no card is remembered, so remember is unchecked and the hint
     * is shown in place of the boxes.
     */
    private void loadSavedCardNo() {
        String cardNo =  KeyStoreCrypto.decryptAes("HEALTH_CARD_NUMBER");
        boolean isTokenSaved = cardNo.equals("");
        if (isTokenSaved) {
            rememberCardNoCheckBox.setChecked(false);
            cardNoHint.setVisibility(View.VISIBLE);
            cardNoInputLayout.setVisibility(View.GONE);
            return;
        }
        rememberCardNoCheckBox.setChecked(true);
        // A saved value such as "1234-5678-9012" splits into three parts that fill the boxes; with
        // fewer than three parts the boxes keep their text but are still shown.
        String[] str = cardNo.split("-");
        if(str!=null&&str.length>2){
            try {
                cardNoEdit1.setText(str[0]);
                cardNoEdit2.setText(str[1]);
                cardNoEdit3.setText(str[2]);
            }catch (Exception e){

            }
        }
        cardNoHint.setVisibility(View.GONE);
        cardNoInputLayout.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The MHB session fields are cleared on every return, before the result is looked at.
        MHB.userId = "";
        MHB.token = "";
        // Any result other than RESULT_CANCELED (0), including RESULT_OK (-1), finishes this
        // screen.
        if(resultCode!=0){
            finish();
            return;
        }
        boolean isCloseAppOrToLogin = false;
        if(data!=null&& data.getExtras()!=null){
            isCloseAppOrToLogin   = data.getExtras().getBoolean("isCloseAppOrToLogin",false);
        }
        if(isCloseAppOrToLogin){
            finish();
            return;
        }
        // clearInputs must come first: it unchecks remember and hides the boxes, and
        // loadSavedCardNo then restores the remembered number over the cleared form.
        clearInputs();
        loadSavedCardNo();

    }

    void login(String identityCardNo, String cardNo, String cardPassword) {
        // Works on a copy so the shared MHB.params map is not changed by the puts below.
        HashMap<String, String> paramMap = new HashMap<String, String>(MHB.params);
        // The first key comes from decodeString; if a put throws, the remaining puts are skipped
        // and the request still goes out.
        try {
            paramMap.put(decodeString(6, '\u4660', 0).intern(), identityCardNo);
            // Dashes are stripped, so "1234-5678-9012" is sent as "123456789012".
            paramMap.put("", cardNo.replaceAll("-", ""));
            paramMap.put("", cardPassword);
        } catch (Exception e) {
            // parameters that could not be added are left out of the request
        }
        // The reply goes to a LoginResponseCallback that keeps the identity number for later use.
        ApiRequest.sendParams(activity, ServerUrls.REGISTER_URL, paramMap, new LoginResponseCallback(this, identityCardNo),
                ApiRequest.HttpConnectType.HTTP_POST, new HashMap<String, String>());
    }

    /**
     * Shows the message with a fixed login-failed text and an empty anonymous callback.
     */
    void showLoginFailed(String message) {
        DialogHelper.showDialog(activity, message, getString(R.string.nhisdk_login_failed_check), new DialogHelper.DialogCallback() {
        });
    }

    // Decodes a string from the obfuscated character table.
    static String decodeString(int length, char key, int offset) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // i * xorKey is computed first, then both XORs, and the cast keeps the low 16 bits; at
            // i = 0 the middle term is 0, so the first character is just the table character XOR
            // key.
            chars[i] = (char) (charTable[offset + i] ^ i * xorKey ^ key);
        }
        return new String(chars);
    }

}
