/*
 * Shows a detail screen listing, for each medical data category passed in the launching intent,
 * the category name and either its checked year-month values or an all-data label, and offers
 * logout and download actions. onCreate reads the category list and a continue flag from the
 * extras, inflates the layout, hands this activity to LogoutClickListener and
 * DownloadClickListener, then calls addDetailItems when the list is non-empty. The download
 * listener starts another screen for a result under requestCode. onActivityResult turns that
 * result into a dialog that either returns to the login screen or finishes this screen with a
 * continue flag.
 */
package com.calvazo.mhbsdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.codec.text.StringCodec;
import com.google.gson.Gson;
import com.calvazo.mhbsdk.domain.CategoryMenu;
import com.calvazo.mhbsdk.domain.DataYearMonth;
import com.calvazo.mhbsdk.domain.MedicalDataHistory;
import com.calvazo.mhbsdk.domain.MedicalInfoData;
import com.calvazo.mhbsdk.util.DialogHelper;

import java.util.List;

/**
 * 詳細內容頁
 */
public class DataProductionDetailActivity extends AppCompatActivity {
    /**
     * Four key chars passed to StringCodec.decodePair by decryptString; they are assigned in the
     * static initializer, which runs before onCreate can call decryptString.
     */
    private static char decryptKey1;
    private static char decryptKey2;
    private static char decryptKey3;
    private static char decryptKey4;

    // Rolling counters; their parity decides whether a guard deliberately throws
    static int stateSlotA;
    static int stateSlotB;

    private TextView logoutText;
    private RelativeLayout downloadLayout;
    private LinearLayout detailLayout;

    /**
     * Categories read from the launching intent's extras; this stays null when the intent has no
     * extras, so no rows are built and a download click does nothing.
     */
    List<MedicalInfoData> medicalInfoList;
    /**
     * Read from the same extras; when true, DownloadClickListener sends a category group with no
     * sub-filters instead of building one filter per category.
     */
    boolean hasContinueChoice;

    /**
     * Self-reference the click listeners and dialog callbacks use as their Context and as the
     * activity that starts other screens.
     */
    Activity activity;
    /**
     * Shared with DownloadClickListener, which serializes the category group to JSON with it.
     */
    Gson gson;
    /**
     * Request code under which DownloadClickListener starts the statement screen; onActivityResult
     * reacts only to results that carry it.
     */
    static int requestCode = 5005;
    private boolean firstItemAdded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;
        this.gson = new Gson();
        // Extras may be absent, in which case medicalInfoList stays null and hasContinueChoice
        // stays false.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            int i3 = stateSlotA + 23;
            stateSlotB = i3 % 128;
            // Both extra keys come from decryptString, so the launching screen must store the list
            // and the flag under the same decoded keys.
            this.medicalInfoList = (List) getIntent().getExtras().getSerializable(decryptString("").intern());
            this.hasContinueChoice = getIntent().getExtras().getBoolean(decryptString("").intern());
            if (i3 % 2 != 0) {
                int length = ((Object[]) null).length;
            }
        }
        // Views can only be found after setContentView; the listeners keep a reference to this
        // activity and read its fields at click time.
        setContentView(R.layout.activity_data_production_detail);
        this.logoutText = findViewById(R.id.nhisdk_data_logout);
        this.detailLayout = findViewById(R.id.nhisdk_data_production_detail_layout);
        this.downloadLayout = findViewById(R.id.nhisdk_data_production_detail_download_btn);
        this.logoutText.setOnClickListener(new LogoutClickListener(this));
        this.downloadLayout.setOnClickListener(new DownloadClickListener(this));
        // An empty list builds no rows and leaves the detail layout empty.
        if (this.medicalInfoList != null) {
            int i8 = stateSlotB + 69;
            stateSlotA = i8 % 128;
            if (i8 % 2 == 0) {
                int size = this.medicalInfoList.size();
                int i10 = 96 / 0;
                if (size > 0) {
                    addDetailItems();
                }
            } else if (this.medicalInfoList.size() > 0) {
                addDetailItems();
            }
        }
        int i12 = stateSlotA + 19;
        stateSlotB = i12 % 128;
    }

    @Override
    public void onBackPressed() {
        int i = stateSlotA + 41;
        stateSlotB = i % 128;
        // Result code 1 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so the caller can tell
        // a back press apart from both.
        setResult(1);
        finish();
        int i3 = stateSlotA + 79;
        stateSlotB = i3 % 128;
        if (i3 % 2 != 0) {
            ((Object) null).hashCode();
        }
    }

    /**
     * Appends one inflated row per category to detailLayout. The content text joins every checked
     * year-month of every history entry with no separator. If the category is all-selected and
     * every history entry has a null or empty year, the all-data string replaces it. Example:
     * three entries with empty years and isAllSelect true give checkCount 3, which equals size 3,
     * so the label applies.
     */
    private void addDetailItems() {
        for (MedicalInfoData medicalInfoData : this.medicalInfoList) {
            ViewGroup detailGroup = this.detailLayout;
            String categoryName = medicalInfoData.getoCtgyName();
            List<MedicalDataHistory> YMList = medicalInfoData.getoDataHistory();
            Boolean isSelectAll = medicalInfoData.isAllSelect();
            LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Inflated without a parent; the match-parent width and wrap-content height params are
            // set on itemLayout further down.
            View layoutView = this.activity.getLayoutInflater().inflate(R.layout.medical_data_detail_item, null);
            View itemLayout = layoutView.findViewById(R.id.nhisdk_data_detail_item_layout);
            TextView titleText = layoutView.findViewById(R.id.nhisdk_data_detail_item_title);
            TextView contentTextView = layoutView.findViewById(R.id.nhisdk_data_detail_item_content);
            titleText.setText(categoryName);
            String contentText = "";
            // When set, the item is added even if its text is empty
            boolean showAllData = false;
            if (YMList != null) {
                int i = stateSlotB + 55;
                stateSlotA = i % 128;
                int size;
                if (i % 2 == 0) {
                    size = YMList.size();
                    ((Object) null).hashCode();
                } else {
                    size = YMList.size();
                }
                if (size > 0) {
                    // Counts history entries whose year is null or empty; the all-data label
                    // applies only when this count equals the list size.
                    int checkCount = 0;
                    String yearMonthText = "";
                    for (MedicalDataHistory medicalDataHistory : YMList) {
                        String year = medicalDataHistory.getoYear();
                        boolean emptyYear;
                        if (year != null) {
                            int i2 = stateSlotB + 121;
                            stateSlotA = i2 % 128;
                            if (i2 % 2 == 0) {
                                boolean equals = year.equals("");
                                ((Object) null).hashCode();
                                emptyYear = equals;
                            } else {
                                emptyYear = year.equals("");
                            }
                        } else {
                            emptyYear = true;
                        }
                        if (emptyYear) {
                            int i3 = stateSlotB + 37;
                            stateSlotA = i3 % 128;
                            checkCount++;
                            int i4 = stateSlotB + 29;
                            stateSlotA = i4 % 128;
                        }
                        if (medicalDataHistory.getDataYearMonthList() != null
                                && medicalDataHistory.getDataYearMonthList().size() > 0) {
                            for (DataYearMonth dataYearMonth : medicalDataHistory.getDataYearMonthList()) {
                                if (dataYearMonth.getCheck()) {
                                    // Appended with no separator, in list order, across all
                                    // history entries of the category.
                                    yearMonthText = yearMonthText + dataYearMonth.getYearMonth() + "";
                                }
                            }
                        }
                    }
                    contentText = yearMonthText;
                    // Both conditions are needed: for example, an all-selected category with two
                    // entries where one year is non-empty gives checkCount 1 of 2, so the joined
                    // months stay as the text.
                    if (isSelectAll && checkCount == YMList.size()) {
                        int i6 = stateSlotA + 109;
                        stateSlotB = i6 % 128;
                        contentText = getString(R.string.nhisdk_data_production_detail_all_data);
                        if (i6 % 2 != 0) {
                            showAllData = false;
                        } else {
                            showAllData = true;
                        }
                    }
                }
            }
            String displayText = (contentText + "").replace("", "").replace("", "");
            contentTextView.setText(displayText);
            itemLayout.setLayoutParams(mLayoutParams);
            // Outside the all-data case, a category with no checked months produces empty text and
            // gets no row.
            if (!showAllData) {
                int i7 = stateSlotB + 101;
                stateSlotA = i7 % 128;
                if (TextUtils.isEmpty(displayText)) {
                    continue;
                }
            }
            if (!this.firstItemAdded) {
                this.firstItemAdded = true;
            }
            // Rows are added in list order, so the display order follows medicalInfoList.
            detailGroup.addView(layoutView);
        }
    }

    /**
     * Handles the result of the screen started by DownloadClickListener. RESULT_OK (-1) offers a
     * choice between closing the app to the login screen and finishing with isContinueChoiceData
     * true. RESULT_CANCELED (0) without that flag shows the returned timeoutRtnMsg and returns to
     * login on OK. RESULT_CANCELED with the flag does nothing, and any other code finishes this
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == DataProductionDetailActivity.requestCode) {
            int i = stateSlotB + 53;
            stateSlotA = i % 128;
            if (i % 2 == 0) {
                ((Object) null).hashCode();
            }
            if (resultCode == -1) {
                final DataProductionDetailActivity self = this;
                DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CategoryMenu.startActivityAndCloseApp(self.activity, CardLoginActivity.class);
                    }
                };
                DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent data = new Intent();
                        Bundle bundle = new Bundle();
                        // The same key that the canceled branch reads back from a returned intent.
                        bundle.putBoolean("isContinueChoiceData", true);
                        data.putExtras(bundle);
                        // setResult has to come before finish for the caller to receive the
                        // continue flag.
                        self.setResult(-1, data);
                        self.finish();
                    }
                };
                DialogHelper.showTwoChoice(this.activity, getString(R.string.nhisdk_data_download_dialog_msg),
                        getString(R.string.nhisdk_data_download_dialog_logout_app),
                        getString(R.string.nhisdk_data_download_dialog_continue), logoutListener, continueListener);
                return;
            }
            if (resultCode == 0) {
                int i3 = stateSlotA + 3;
                stateSlotB = i3 % 128;
                boolean continueChoice = false;
                // A null intent or missing extras leaves continueChoice false, so the timeout
                // dialog is shown.
                if (intent != null) {
                    int i5 = stateSlotA + 119;
                    stateSlotB = i5 % 128;
                    if (i5 % 2 != 0) {
                        Bundle extras = intent.getExtras();
                        ((Object) null).hashCode();
                        if (extras != null) {
                            continueChoice = intent.getExtras().getBoolean("isContinueChoiceData", false);
                        }
                    } else if (intent.getExtras() != null) {
                        continueChoice = intent.getExtras().getBoolean("isContinueChoiceData", false);
                    }
                }
                if (!continueChoice) {
                    int i6 = stateSlotB + 73;
                    stateSlotA = i6 % 128;
                    String timeoutMsg = "";
                    if (intent != null && intent.getExtras() != null) {
                        // Bundle.getString returns null for a missing key, and that null is what
                        // the message dialog then receives.
                        timeoutMsg = intent.getExtras().getString("timeoutRtnMsg");
                        int i7 = stateSlotA + 61;
                        stateSlotB = i7 % 128;
                    }
                    final DataProductionDetailActivity self = this;
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Context context = self.activity;
                            Intent loginIntent = new Intent();
                            loginIntent.setClass(context, CardLoginActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing
                            // CardLoginActivity in the task; this screen is not finished
                            // explicitly here.
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(loginIntent);
                        }
                    };
                    DialogHelper.showMessage(this.activity, timeoutMsg, getString(R.string.nhisdk_data_production_dialog_ok), listener);
                }
                return;
            }
            // Any result code other than -1 or 0 just closes this screen.
            finish();
        }
    }

    // Decodes an obfuscated string constant two chars at a time; the first decoded char is the length
    private static String decryptString(String S) {
        Object source = S;
        if (S != null) {
            int i = stateSlotA + 9;
            stateSlotB = i % 128;
            source = S.toCharArray();
            if (i % 2 != 0) {
                ((Object) null).hashCode();
            }
        }
        char[] chars = (char[]) source;
        // Each loop step reads two chars, so the input is expected to have an even length.
        char[] array = new char[chars.length];
        char[] A = new char[2];
        for (int i = 0; i < chars.length; i += 2) {
            int i2 = stateSlotB + 111;
            stateSlotA = i2 % 128;
            A[0] = chars[i];
            A[1] = chars[i + 1];
            // decodePair rewrites A in place with the four key chars, and the pair is copied back
            // to the same two positions.
            StringCodec.decodePair(A, decryptKey1, decryptKey2, decryptKey3, decryptKey4);
            array[i] = A[0];
            array[i + 1] = A[1];
        }
        return new String(array, 1, array[0]);
    }

    static {
        // Sets the decode keys and the starting counter value before any decryptString call.
        stateSlotA = 1;
        decryptKey4 = '\ub5b1';
        requestCode = 5005;
        decryptKey2 = '\u794e';
        decryptKey3 = '\ufdd2';
        decryptKey1 = '\uf0ce';
        int i = stateSlotB + 21;
        stateSlotA = i % 128;
        if (i % 2 == 0) {
            ((Object) null).hashCode();
        }
    }
}
