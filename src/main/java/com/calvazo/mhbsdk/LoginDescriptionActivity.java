/*
 * Shows a two-tab help screen: one tab holds account text and an open-app button, the other holds
 * about text, and a single boolean decides which tab is showing. onCreate finds the views, wires
 * the tab, close and open-app buttons, and fills both texts from the shared MHB.records. It ends
 * by calling updateTabs so the first tab's look is applied. Each tab click flips
 * accountTabSelected only when the selection changes, then redraws through updateTabs.
 */
package com.calvazo.mhbsdk;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvazo.mhbsdk.domain.CategoryMenu;
import com.calvazo.mhbsdk.util.TextLinkHelper;

import java.util.HashMap;
import java.util.Iterator;

public class LoginDescriptionActivity extends AppCompatActivity {

    /**
     * Same object as this, kept for the anonymous listeners.
     */
    Activity activity;
    private TextView accountHelpTab;
    private TextView aboutTab;
    /**
     * True shows the account tab and false the about tab; it is set to true before the layout
     * loads, so the first updateTabs shows the account tab.
     */
    boolean accountTabSelected;

    private TextView closeButton;

    private RelativeLayout openAppLayout;
    private TextView openAppButton;

    private TextView accountView;

    private LinearLayout aboutView;
    private TextView aboutContentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;
        accountTabSelected = true;
        setContentView(R.layout.activity_login_description);

        accountHelpTab = findViewById(R.id.nhisdk_login_desc_tab_account_help);
        aboutTab = findViewById(R.id.nhisdk_login_desc_tab_about);

        closeButton = findViewById(R.id.nhisdk_login_desc_close_btn);
        openAppLayout = findViewById(R.id.nhisdk_login_desc_open_app_btn_layout);
        openAppButton = findViewById(R.id.nhisdk_login_desc_open_app_btn);

        accountView = findViewById(R.id.nhisdk_login_desc_account_view);

        aboutView = findViewById(R.id.nhisdk_login_desc_about_view);
        aboutContentText = findViewById(R.id.nhisdk_login_desc_about_txt_content02);

        accountHelpTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the tab that is already selected does nothing, so updateTabs runs only
                // on a real change.
                if (!accountTabSelected) {
                    accountTabSelected = true;
                    updateTabs();
                }
            }
        });

        aboutTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accountTabSelected) {
                    accountTabSelected = false;
                    updateTabs();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        openAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the package name from the open_app_package_name string resource to
                // CategoryMenu.launchOrOpenStore.
                CategoryMenu.launchOrOpenStore(activity, getString(R.string.open_app_package_name));
            }
        });

    /*************** 本頁說明 (content)---放入各Layout ***************/
        HashMap<String, String> records;
        {
            // With null records both texts keep their layout defaults and no links are applied.
            if (MHB.records != null) {
                for (Iterator<?> it = MHB.records.iterator(); it.hasNext(); ) {
                    records = (HashMap<String, String>) it.next();

                /*帳號說明 (content)*/
                    if (records.get("oType").equals("")) {
                        accountView.setText(records.get("oMsg"));
                        // The continue skips the about check, so a record that matches the account
                        // condition never also sets the about text.
                        continue;
                    }

                /*說明 (content02)*/
                    if (records.get("oType").equals("")) {
                        String strContent = records.get("oMsg").replace("", "\n");
                        aboutContentText.setText(strContent);
                    }
                }
                // Links are applied to the about text after all records are read; any exception is
                // swallowed, so the text stays plain and onCreate still finishes.
                try {
                    TextLinkHelper.applyLinks(activity, aboutContentText, aboutContentText.getText().toString(), "", getString(R.string.open_app_package_name));
                } catch (Exception e) {
                }
            }
        }

        // Applies the initial tab state; without this call the tabs would keep whatever the layout
        // declares.
        updateTabs();
    }

    /**
     * Redraws both tabs from accountTabSelected: the selected tab gets white text and its selected
     * background, the other gets the blue color, and the open-app button is visible only while the
     * account tab is showing.
     */
    final void updateTabs() {
        if (accountTabSelected) {
            accountHelpTab.setTextColor(getResources().getColor(android.R.color.white));
            aboutTab.setTextColor(getResources().getColor(R.color.color_bottom_blue));

            accountHelpTab.setBackgroundResource(R.drawable.top_tab_left_selected);
            aboutTab.setBackgroundResource(R.drawable.top_tab_right_unselected);

            accountView.setVisibility(View.VISIBLE);

            aboutView.setVisibility(View.GONE);
            openAppLayout.setVisibility(View.VISIBLE);
        } else {
            accountHelpTab.setTextColor(getResources().getColor(R.color.color_bottom_blue));
            aboutTab.setTextColor(getResources().getColor(android.R.color.white));

            accountHelpTab.setBackgroundResource(R.drawable.top_tab_left_unselected);
            aboutTab.setBackgroundResource(R.drawable.top_tab_right_selected);

            accountView.setVisibility(View.GONE);

            aboutView.setVisibility(View.VISIBLE);
            openAppLayout.setVisibility(View.GONE);
        }
    }

}
