/*
 * Shows the plan selection screen, wires the logout text, the pick-items button and the all-items
 * button to their listeners, and adds links to the content text. The listeners start child
 * activities under requestPick or requestDetail. onActivityResult then routes each result: a
 * finished pick closes this screen with RESULT_OK, and a finished detail offers to leave the app
 * or continue. A cancelled detail shows any timeout message, and confirming it returns to login.
 */
package com.calvazo.mhbsdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calvazo.mhbsdk.domain.CategoryMenu;
import com.calvazo.mhbsdk.util.DialogHelper;
import com.calvazo.mhbsdk.util.TextLinkHelper;

/**
 * 包含個人就醫明細資料 兩個action
 */

public class PlanSelectActivity extends AppCompatActivity {
    /**
     * Set to this in onCreate; the listeners and showNoticeDialog use it as their context, so they
     * work only after onCreate has run.
     */
    Activity activity;
    Gson gson;
    //Action Code
    static int requestPick = 5001; //挑選就醫明細資料
    /**
     * The two request codes must differ, because onActivityResult tells the two flows apart by the
     * request code alone.
     */
    static int requestDetail = 5002; //顯示全部就醫明細
    private TextView logoutText, contentText;
    private RelativeLayout pickItemButton, allItemButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        gson = new Gson();

        setContentView(R.layout.activity_plan_selection);

        logoutText = findViewById(R.id.nhisdk_data_logout);
        contentText = findViewById(R.id.nhisdk_plan_selection_txt_content);
        pickItemButton = findViewById(R.id.nhisdk_plan_pick_item_btn);
        allItemButton = findViewById(R.id.nhisdk_plan_all_item_btn);

        logoutText.setOnClickListener(new PlanLogoutClickListener(this));
        pickItemButton.setOnClickListener(new PickItemClickListener(this));
        allItemButton.setOnClickListener(new AllItemClickListener(this));
        TextLinkHelper.applyLinks(activity, contentText);
    }



    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == requestDetail) {
            if(resultCode == RESULT_OK){
                // On success the user chooses between logging out, which goes through
                // CategoryMenu.startActivityAndCloseApp to CardLoginActivity, and staying on this
                // screen.
                DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CategoryMenu.startActivityAndCloseApp(activity, CardLoginActivity.class);
                    }
                };
                DialogInterface.OnClickListener closeAction = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                DialogHelper.showTwoChoice(activity, getString(R.string.nhisdk_data_download_dialog_msg),
                        getString(R.string.nhisdk_data_download_dialog_logout_app),
                        getString(R.string.nhisdk_data_download_dialog_continue), okAction, closeAction);
            }else if(resultCode == RESULT_CANCELED){
                String rtnMsg = "";
                // timeoutRtnMsg may be absent and give null, so both a null and an empty message
                // skip the dialog and leave this screen as it is.
                if (data != null && data.getExtras() != null)
                    rtnMsg = data.getExtras().getString("timeoutRtnMsg");
                DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Context context = activity;
                        Intent intent = new Intent();
                        intent.setClass(context, CardLoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    }
                };
                if (rtnMsg != null && !rtnMsg.equals("")) {
                    DialogHelper.showMessage(activity, rtnMsg,
                            getString(R.string.nhisdk_data_production_dialog_ok), okAction);
                }
            }
        }else if(requestCode == requestPick){
            if(resultCode == RESULT_OK){
                // Passes the pick result up to whatever started this screen, then closes it.
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Static, so listeners can call it with the screen they hold; owner must have finished
     * onCreate, because owner.activity supplies the dialog context.
     */
    static void showNoticeDialog(PlanSelectActivity owner, String message) {
        DialogHelper.showDialog(owner.activity, message, owner.getString(R.string.nhisdk_login_failed_check),
                new NoticeDialogCallback(owner));
    }
}
