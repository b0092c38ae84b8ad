/*
 * Screen where the user picks medical history data to hand over. On creation it binds its views,
 * wires its click listeners and retry timer, and first opens the note screen. When that screen
 * returns, it shows a progress dialog and requests the data, unless the note was reopened from the
 * note button. ProductionResponseCallback fills medicalInfoList, ProductionListLoader builds the
 * adapter, and the confirm button opens the detail screen, whose result decides whether this
 * screen finishes. Its package-private fields are shared state that those helper classes read and
 * write directly.
 */
package com.calvazo.mhbsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calvazo.mhbsdk.adapter.MedicalDataAdapter;
import com.calvazo.mhbsdk.api.ApiRequest;
import com.calvazo.mhbsdk.api.ServerUrls;
import com.calvazo.mhbsdk.domain.MedicalInfoData;
import com.calvazo.mhbsdk.net.NetworkChecker;
import com.calvazo.mhbsdk.util.DialogHelper;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;

public class MedicalDataProductionActivity extends AppCompatActivity {

    /**
     * Reference to this activity, used by the helper classes as the context for dialogs and
     * intents.
     */
    Activity activity;

    RelativeLayout allCheckButton;

    TextView allCheckText;

    ExpandableListView expandableListView;

    RelativeLayout makeSureButton;

    TextView makeSureText;

    MedicalDataAdapter adapter;

    List<MedicalInfoData> medicalInfoList;

    Gson gson;

    /**
     * Counts automatic retries. ProductionResponseCallback stops at 3, and both retry listeners
     * reset it to 0.
     */
    int retryCount = 0;

    CountDownTimer retryTimer;

    private TextView logoutText;

    /**
     * Set by NoteClickListener, so that returning from a reopened note screen does not load the
     * data a second time.
     */
    boolean dataRequested;

    ProgressDialog progressDialog;

    private RelativeLayout noteButton;

    /**
     * Request code for the note screen, shared with NoteClickListener so that both launch paths
     * end in the same onActivityResult branch.
     */
    static int requestCodeAuth = 5003;

    static int requestCodeDetail = 5004;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = MedicalDataProductionActivity.this;
        gson = new Gson();

        setContentView(R.layout.activity_data_production);

        logoutText = findViewById(R.id.nhisdk_data_logout);
        allCheckButton = findViewById(R.id.nhisdk_data_production_all_check_btn);
        allCheckText = findViewById(R.id.nhisdk_data_production_all_check_txt);
        noteButton = findViewById(R.id.nhisdk_data_production_note_btn);
        makeSureButton = findViewById(R.id.nhisdk_data_production_make_sure_btn);
        makeSureText = findViewById(R.id.nhisdk_data_production_make_sure_btn_txt);
        expandableListView = findViewById(R.id.expandable_list_view);

        logoutText.setOnClickListener(new ProductionLogoutClickListener(this));

        allCheckButton.setOnClickListener(new AllCheckClickListener(this));

        noteButton.setOnClickListener(new NoteClickListener(this));

        makeSureButton.setOnClickListener(new MakeSureClickListener(this));

        retryTimer = new ProductionRetryTimer(this);

        // The note screen is always shown before any data is requested; the first request starts
        // from onActivityResult once that screen returns.
        dataRequested = false;
        Activity activity = MedicalDataProductionActivity.this.activity;
        int requestCode = requestCodeAuth;
        Intent intent = new Intent();
        intent.setClass(activity, DataNoteActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }


    final void requestMedicalData() {

        if (NetworkChecker.isOnline(activity)) {

            // The copy constructor gives a new map, so adding the token and user id leaves
            // MHB.params unchanged.
            HashMap params = new HashMap<>(MHB.params);
            params.put(decodeString(null, 127, null, "").intern(), MHB.token);
            params.put(decodeString(null, 127, null, "").intern(), MHB.userId);
            ApiRequest.sendParams(activity, ServerUrls.UPDATE_URL, params, new ProductionResponseCallback(this),
                    ApiRequest.HttpConnectType.HTTP_POST, null);

        } else {

            // When offline, the error is shown and any progress dialog is closed, and no retry is
            // scheduled.
            showError(getString(R.string.msg_no_network));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == requestCodeAuth) {

            if (!dataRequested) {

                // The progress dialog is created here, before the first request; the callback, the
                // loader and the retry listener later show and dismiss this same instance.
                progressDialog = ProgressDialog.show(
                        activity, null, getString(R.string.nhisdk_data_production_producing_wait), true);
                requestMedicalData();
            }
        } else if (requestCode == requestCodeDetail) {

            if (resultCode == RESULT_OK) {
                boolean isContinueChoiceData = false;

                // A missing intent or missing extras count as false, which makes the screen
                // finish.
                if (null != intent && null != intent.getExtras())
                {
                    isContinueChoiceData = intent.getExtras().getBoolean("isContinueChoiceData", false);
                }

                // When the detail screen asks to keep choosing, this screen stays open and the
                // user keeps the list as it is.
                if (!isContinueChoiceData)
                {
                    setResult(RESULT_OK);
                    finish();
                }
            }
            else if (resultCode == RESULT_CANCELED)
            {
                // A cancelled detail screen cancels this screen too, so the caller also receives
                // RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops onFinish from sending a request after the activity is
        // destroyed, and the progress dialog is closed together with the screen.
        if (retryTimer != null) retryTimer.cancel();
        if (null != progressDialog) progressDialog.dismiss();
        super.onDestroy();
    }

    final void showError(String msg) {

        DialogHelper.showMessage(
                activity, msg, getString(R.string.nhisdk_login_failed_check)).show();

        if (null != progressDialog) {

            progressDialog.dismiss();
        }
    }


    private static char obfuscatedChars[] = {
    };
    private static boolean obfuscatedSwitchBoolean = true;
    private static boolean obfuscatedCharsBoolean = true;
    private static int obfuscatedRoflChars = 292;
    /**
     * Builds a string by walking a source sequence from its last element to its first. Each value,
     * shifted by magicNumber, indexes the static char table, and roflChars is subtracted from the
     * char found there. The first static flag selects the ISO-8859-1 bytes of column0, where the
     * shift adds magicNumber. Otherwise the second flag selects the chars of magicKey, and the int
     * array is the last choice; both of these subtract magicNumber. The chosen source must not be
     * null.
     */
    private static String decodeString(int[] string, int magicNumber, String magicKey, String column0) {
        byte[] column = column0 != null ? column0.getBytes(Charset.forName("ISO-8859-1")) : null;
        char[] chars = magicKey != null ? magicKey.toCharArray() : null;
        char[] keystoreList = obfuscatedChars;
        int roflChars = obfuscatedRoflChars;
        if (obfuscatedSwitchBoolean) {
            int arrayLength = column.length;
            char[] lengthModifiedArray = new char[arrayLength];
            for (int i = 0; i < arrayLength; i++) {
                lengthModifiedArray[i] = (char) (keystoreList[column[arrayLength - 1 - i] + magicNumber] - roflChars);
            }
            return new String(lengthModifiedArray);
        }
        if (obfuscatedCharsBoolean) {
            int arrayLength = chars.length;
            char[] shiftArray = new char[arrayLength];
            for (int i = 0; i < arrayLength; i++) {
                shiftArray[i] = (char) (keystoreList[chars[arrayLength - 1 - i] - magicNumber] - roflChars);
            }
            return new String(shiftArray);
        }
        int arrayLength = string.length;
        char[] shiftArray = new char[arrayLength];
        for (int i = 0; i < arrayLength; i++) {
            shiftArray[i] = (char) (keystoreList[string[arrayLength - 1 - i] - magicNumber] - roflChars);
        }
        return new String(shiftArray);
    }
}
