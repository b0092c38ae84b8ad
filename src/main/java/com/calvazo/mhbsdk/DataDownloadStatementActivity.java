/*
 * Shows a statement screen, counts down about five seconds before its confirm button can be used,
 * and reports the user's choice to the caller through the activity result. onCreate parses the
 * CategoryResponse passed in the launching Intent, fills the explanation text from MHB.records,
 * and wires the buttons. Confirming posts the shared MHB params, the token, the user id and the
 * parsed category to the server. The response callback either stores a ticket and returns
 * RESULT_OK, returns RESULT_CANCELED with a message, or shows a dialog. Declining or pressing back
 * returns RESULT_CANCELED with isContinueChoiceData set.
 */
package com.calvazo.mhbsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvazo.mhbsdk.api.ApiRequest;
import com.calvazo.mhbsdk.api.ServerUrls;
import com.calvazo.mhbsdk.domain.CategoryMenu;
import com.calvazo.mhbsdk.domain.CategoryResponse;
import com.calvazo.mhbsdk.net.NetworkChecker;
import com.calvazo.mhbsdk.util.DialogHelper;
import com.calvazo.mhbsdk.util.parser.ResponseParser;
import com.calvazo.mhbsdk.util.PreferenceStore;

import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DataDownloadStatementActivity extends AppCompatActivity {
    /**
     * XOR key for decryptString; only its low 16 bits reach each output char, because the XOR
     * result is cast to char.
     */
    private static final long decryptKey = 3587699074410009798L;
    // Offsets and data for decodeResponseKey
    private static final int keyCharOffset = -1138390242;
    private static final int keyIndexOffset = 2029136100;
    private static final int keyLengthOffset = 39;
    /**
     * decodeResponseKey reads keyBytes whenever it is non-null and falls back to keyShorts only
     * when it is null.
     */
    private static byte[] keyBytes = {};
    private static short[] keyShorts;
    /**
     * Parsed from the Intent extra in onCreate and later wrapped in the CategoryMenu sent with the
     * request.
     */
    CategoryResponse statementData;
    private Gson gson;
    private String downloadJson;
    TextView countdownText;
    /**
     * Held in a field so onDestroy can cancel it.
     */
    private CountDownTimer countDownTimer;
    private RelativeLayout noProduceButton;
    /**
     * Confirm button; it starts disabled and is enabled only when the countdown finishes.
     */
    RelativeLayout noProduceLayout;
    TextView iKnowText;

    /**
     * Same object as this, kept so the anonymous listeners and callbacks can pass the activity to
     * helpers.
     */
    Activity activity;
    private TextView contentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;
        setContentView(R.layout.activity_data_download_statement);

        gson = new Gson();

        Bundle bundle = getIntent().getExtras();

        // The launching Intent must carry extras, since bundle is used without a null check; the
        // extra's key comes from decryptString.
        downloadJson = bundle.getString(decryptString("").intern());
        // The anonymous TypeToken subclass captures CategoryResponse as a reflective Type for
        // Gson.
        Type type = new TypeToken<CategoryResponse>() {
        }.getType();
        statementData = gson.fromJson(downloadJson, type);

        countdownText = findViewById(R.id.nhisdk_data_download_statement_countdown_txt);
        noProduceButton = findViewById(R.id.nhisdk_download_statement_no_produce_btn);
        noProduceLayout = findViewById(R.id.nhisdk_download_statement_i_know_btn);
        iKnowText = findViewById(R.id.nhisdk_download_statement_i_know_txt);
        contentText = findViewById(R.id.nhisdk_download_statement_content_txt);

        // Stays disabled until the countdown's onFinish, so the user cannot confirm before the
        // timer runs out.
        noProduceLayout.setEnabled(false);

        /*************** 讀取本頁說明 (content) ***************/
        HashMap<String, String> map;
        {
            // A null record list leaves the layout's default text; each record is read as a string
            // map, and a later matching record overwrites text set by an earlier one.
            if (MHB.records != null) {
                for (Iterator<?> it = MHB.records.iterator(); it.hasNext(); ) {
                    map = (HashMap<String, String>) it.next();
                    if (map.get("oType").equals("")) {
                        String strContent = map.get("oMsg").replace("", "\n");
                        contentText.setText(strContent);
                    }
                }
            }
        }

        // Declining sends nothing and returns RESULT_CANCELED with isContinueChoiceData true, the
        // same result onBackPressed produces.
        noProduceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isContinueChoiceData", true);
                intent.putExtras(bundle);
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        noProduceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline only a dialog is shown and the screen stays open, so the user can
                // press confirm again.
                if (!NetworkChecker.isOnline(activity)) {
                    DialogHelper.showDialog(activity, getString(R.string.msg_no_network), getString(R.string.nhisdk_login_failed_check), new DialogHelper.DialogCallback() {
                        private DataDownloadStatementActivity activity = DataDownloadStatementActivity.this;
                    });
                } else {
                    // Copies the shared MHB.params into a fresh map so the entries added below are
                    // not put into the shared map.
                    HashMap<String, Object> params = new HashMap<>();
                    for (Iterator<?> it = MHB.params.keySet().iterator(); it.hasNext(); ) {
                        String key = (String) it.next();
                        params.put(key, MHB.params.get(key));
                    }

                    // Token and user id go in under keys produced by decryptString, replacing any
                    // copied entry with the same key.
                    params.put(decryptString("").intern(), MHB.token);
                    params.put(decryptString("").intern(), MHB.userId);

                    // The "sub" entry is a one-element list holding a CategoryMenu built from
                    // statementData.
                    List<CategoryMenu> categoryList = new ArrayList<>();
                    CategoryMenu category = new CategoryMenu(statementData);
                    categoryList.add(category);
                    params.put("sub", categoryList);

                    // Sent as an HTTP POST with an empty string map as the last argument; the
                    // outcome arrives through the callback below.
                    ApiRequest.sendJson(activity, ServerUrls.LOGOUT_URL, params, new ApiRequest.ResponseCallback() {

                        @Override
                        public void onSuccess() {
                            // Reaching onSuccess shows the error_code_099 dialog and keeps the
                            // screen open.
                            DialogHelper.showDialog(activity, getString(R.string.nhisdk_error_code_099), getString(R.string.nhisdk_login_failed_check), new DialogHelper.DialogCallback() {
                                private DataDownloadStatementActivity activity = DataDownloadStatementActivity.this;
                            });
                        }

                        @Override
                        public void onFailure(String response) {
                            // Receives the raw response text and sorts it into three outcomes by
                            // the status field read with the first decoded key.
                            AbstractMap responseMap;
                            String jsonOTicketNum;
                            try {
                                // Any exception in this block lands in the catch that shows
                                // error_code_095, including a missing status field that makes
                                // equals throw on null and a failed String cast.
                                responseMap = ResponseParser.parse(response);
                                // When the status equals the second decoded key, the response is
                                // accepted and oTicketNum decides between storing a ticket and
                                // showing an error.
                                if (((String) responseMap.get(decodeResponseKey(-32, -2029136100, 1138390324, (byte) -115, (short) 0).intern())).equals(decodeResponseKey(-35, -2029136094, 1138390313, (byte) 2, (short) 0).intern())) {
                                    jsonOTicketNum = (String) responseMap.get("oTicketNum");
                                    if (!TextUtils.isEmpty(jsonOTicketNum)) {
                                        // Appending the current millisecond count to the key means
                                        // tickets saved at different moments do not overwrite each
                                        // other.
                                        String timestamp = String.valueOf(System.currentTimeMillis());
                                        PreferenceStore.getInstance().putString("File_Ticket_" + timestamp, jsonOTicketNum);

                                        // RESULT_OK carries no extras; the ticket is kept only in
                                        // PreferenceStore.
                                        setResult(RESULT_OK);
                                        finish();
                                    } else {
                                        // An accepted response without a ticket shows
                                        // error_code_095 and leaves the screen open.
                                        DialogHelper.showDialog(activity, activity.getString(R.string.nhisdk_error_code_095), activity.getString(R.string.nhisdk_login_failed_check), new DialogHelper.DialogCallback() {
                                            private DataDownloadStatementActivity activity = DataDownloadStatementActivity.this;
                                        });
                                    }

                                }
                                /*如果rMsg有值才顯示rMsg  沒有的話顯示訊息統一為您": error_code 095*/
                                else if (((String) responseMap.get(decodeResponseKey(-32, -2029136100, 1138390324, (byte) -115, (short) 0).intern())).equals("")) {
                                    // This status returns RESULT_CANCELED with the server's rMsg
                                    // under timeoutRtnMsg, which is null when the field is absent.
                                    Intent intent = new Intent();
                                    Bundle extras = new Bundle();
                                    responseMap.get("rMsg");
                                    extras.putString("timeoutRtnMsg", (String) responseMap.get("rMsg"));
                                    intent.putExtras(extras);
                                    setResult(RESULT_CANCELED, intent);
                                    finish();
                                } else {
                                    // Any other status shows rMsg when it has text, otherwise the
                                    // generic error_code_095 message.
                                    if (TextUtils.isEmpty((String) responseMap.get("rMsg"))) {
                                        DialogHelper.showDialog(activity, activity.getString(R.string.nhisdk_error_code_095), activity.getString(R.string.nhisdk_login_failed_check), new DialogHelper.DialogCallback() {
                                            private DataDownloadStatementActivity activity = DataDownloadStatementActivity.this;
                                        });
                                    } else {
                                        DialogHelper.showDialog(activity, (String) responseMap.get("rMsg"), activity.getString(R.string.nhisdk_login_failed_check), new DialogHelper.DialogCallback() {
                                            private DataDownloadStatementActivity activity = DataDownloadStatementActivity.this;
                                        });
                                    }
                                }
                            } catch (Exception ex) {
                                DialogHelper.showDialog(activity, activity.getString(R.string.nhisdk_error_code_095), activity.getString(R.string.nhisdk_login_failed_check), new DialogHelper.DialogCallback() {
                                    private DataDownloadStatementActivity activity = DataDownloadStatementActivity.this;
                                });
                            }
                        }
                    }, ApiRequest.HttpConnectType.HTTP_POST, new HashMap<String, String>());
                }
            }
        });

        // 5500 ms with 1000 ms ticks: the first tick sees about 5500 ms left and l / 1000
        // truncates to 5, so the extra half second keeps the count from starting at 4.
        countDownTimer = new CountDownTimer(5500, 1000) {

            @Override
            public void onTick(long l) {
                String source = getString(R.string.nhisdk_data_download_statement_countdown);
                // The string resource needs one format placeholder for the remaining whole
                // seconds.
                String result = String.format(source, String.valueOf(l / 1000));
                countdownText.setText(result);
            }

            @Override
            public void onFinish() {
                // On finish the countdown text is hidden, the confirm button is enabled and its
                // label gets the active background.
                countdownText.setVisibility(View.GONE);
                noProduceLayout.setEnabled(true);
                iKnowText.setBackgroundResource(R.drawable.bg_download_statement_i_know);
            }
        };

        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onTick and onFinish from touching views after the activity is gone; the
        // null check covers destruction before the timer was created.
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isContinueChoiceData", true);
        intent.putExtras(bundle);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Treats the first char of str as a seed and returns the remaining chars, each XORed with the
     * seed times its position and with decryptKey, so the result is one char shorter than the
     * input.
     */
    static String decryptString(String str) {
        char[] c = (str != null ? 72 : 58) != 72 ? null : str.toCharArray();
        int skey = c[0];
        char[] r = new char[c.length - 1];
        for (int i = 1; i < c.length; ++i) {
            // For position i the char becomes c[i] ^ (seed * i) ^ decryptKey; multiplication binds
            // tighter than XOR, and the char cast keeps only the low 16 bits.
            r[i - 1] = (char) (c[i] ^ skey * i ^ decryptKey);
        }
        String str2 = new String(r);
        return str2;
    }

    // Decodes the keys used to read the API response
    private static String decodeResponseKey(int lengthSeed, int indexSeed, int charSeed, byte mask, short shift) {
        // Builds a string whose first char is charSeed plus keyCharOffset; each following char
        // adds one table entry (plus shift, XORed with mask) to the previous char.
        StringBuilder builder = new StringBuilder();
        // The length is lengthSeed plus keyLengthOffset; a result of exactly -1 means the length
        // is read from the table instead.
        int length = lengthSeed + keyLengthOffset;
        boolean lengthFromData = length == -1;
        if (lengthFromData) {
            if (keyBytes != null) {
                length = (byte) (keyBytes[keyIndexOffset + indexSeed] + keyLengthOffset);
            } else {
                length = (short) (keyShorts[keyIndexOffset + indexSeed] + keyLengthOffset);
            }
        }
        // A zero or negative length yields an empty string.
        if (length > 0) {
            // Table entries are read backwards from this index, one for each char after the first;
            // when the length came from the table, the start moves one place further.
            int index = indexSeed + length - 2 + keyIndexOffset + (lengthFromData ? 1 : 0);
            char c = (char) (charSeed + keyCharOffset);
            builder.append(c);
            for (int i = 1; i < length; i++) {
                if (keyBytes != null) {
                    // The addition wraps within char, so each step is taken modulo 65536.
                    c += (byte) (keyBytes[index] + shift) ^ mask;
                } else {
                    c += (short) (keyShorts[index] + shift) ^ mask;
                }
                index--;
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
