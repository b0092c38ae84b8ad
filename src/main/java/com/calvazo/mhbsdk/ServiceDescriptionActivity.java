/*
 * Shows a description screen whose text comes from the B010 entries of MHB.records, with an exit
 * button that finishes it and a continue button that opens CardLoginActivity. Continue launches
 * the login screen for a result with the static requestCode and then finishes this activity.
 * onActivityResult finishes the activity when a result comes back with that same code and an OK
 * status.
 */
package com.calvazo.mhbsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.calvazo.mhbsdk.util.TextLinkHelper;

import java.util.HashMap;
import java.util.Iterator;

public class ServiceDescriptionActivity extends AppCompatActivity {
    private TextView contentText;
    private TextView exitButton;
    private TextView continueButton;
    Activity activity;
    /**
     * Static, so the launch in the continue handler and the check in onActivityResult compare
     * against the same value.
     */
    static int requestCode = 1133;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;
        this.setContentView(R.layout.activity_service_description);
        this.contentText = this.findViewById(R.id.nhisdk_service_desc_txt_content02);
        this.exitButton = this.findViewById(R.id.nhisdk_about_exit_btn);
        this.continueButton = this.findViewById(R.id.nhisdk_about_continue_btn);
        this.exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                finish();
            }
        });
        this.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Uses the reference stored in onCreate, which is this same activity instance.
                Activity hostActivity = ServiceDescriptionActivity.this.activity;
                int code = ServiceDescriptionActivity.requestCode;
                Intent intent = new Intent();
                intent.setClass(hostActivity, CardLoginActivity.class);
                hostActivity.startActivityForResult(intent, code);
                ServiceDescriptionActivity.this.finish();
            }
        });
        if (MHB.records != null) {
            Iterator iterator = MHB.records.iterator();

            while(iterator.hasNext()) {
                HashMap entry = (HashMap)iterator.next();
                // Each B010 entry sets the text and links it in turn, so when several entries
                // match, the last message stays on screen.
                if (((String)entry.get("oType")).equals("B010")) {
                    String message = ((String)entry.get("oMsg")).replace("\\n", "\n");
                    this.contentText.setText(message);

                    try {
                        // Linking uses the converted message instead of reading the view again. A
                        // failure is only printed, so the screen still opens.
                        TextLinkHelper.applyLinks(this.activity, this.contentText, message, "\u5065\u4fdd\u5feb\u6613\u901a", this.getString(R.string.open_app_package_name));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (reqCode == requestCode && resultCode == -1 /*RESULT_OK*/) {
            this.finish();
        }

    }


}
