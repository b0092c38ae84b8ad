/*
 * Shows a two-tab screen that switches between a note panel and an about panel, with a close
 * button that finishes the activity. onCreate binds the views, wires the buttons, adds links to
 * the note text and fills the about text from the B010 entries of MHB.records. The noteSelected
 * flag holds all the tab state: the tab handlers flip it and call refreshTabs, which restyles both
 * tab buttons and shows one panel while hiding the other.
 */
package com.calvazo.mhbsdk;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvazo.mhbsdk.util.TextLinkHelper;

import java.util.HashMap;
import java.util.Iterator;

public class DataNoteActivity extends AppCompatActivity {
    private TextView closeButton;
    private TextView aboutTabButton;
    private TextView noteTabButton;
    private TextView aboutText;
    private TextView noteText;
    private LinearLayout aboutView;
    private LinearLayout noteView;
    private Activity activity;
    boolean noteSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;
        // The note tab starts selected, and the refreshTabs call at the end of onCreate paints
        // this first state.
        this.noteSelected = true;
        this.setContentView(R.layout.activity_data_note);
        this.noteTabButton = this.findViewById(R.id.nhisdk_data_note_tab_note_btn);
        this.aboutTabButton = this.findViewById(R.id.nhisdk_data_note_tab_about_btn);
        this.closeButton = this.findViewById(R.id.nhisdk_data_note_close_btn);
        this.noteText = this.findViewById(R.id.nhisdk_data_note_txt_content01);
        this.aboutText = this.findViewById(R.id.nhisdk_data_note_about_txt_content);
        this.noteView = this.findViewById(R.id.nhisdk_data_note_note_view);
        this.aboutView = this.findViewById(R.id.nhisdk_data_note_about_view);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                finish();
            }
        });
        this.noteTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // A click on the tab already selected is ignored, so refreshTabs runs only when
                // the tab changes.
                if (!noteSelected) {
                    noteSelected = true;
                    refreshTabs();
                }
            }
        });
        this.aboutTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (noteSelected) {
                    noteSelected = false;
                    refreshTabs();
                }
            }
        });
        TextLinkHelper.applyLinks(this.activity, this.noteText);
        if (MHB.records != null) {
            Iterator iterator = MHB.records.iterator();

            // The loop never breaks, so if several entries have oType B010, the last one's message
            // is the one shown. Each entry needs a String oType, because a missing key throws when
            // equals is called.
            while(iterator.hasNext()) {
                HashMap entry = (HashMap)iterator.next();
                if (((String)entry.get("oType")).equals("B010")) {
                    // Turns each literal backslash-n pair in the stored message into a real line
                    // break, so "a\\nb" shows as two lines.
                    String message = ((String)entry.get("oMsg")).replace("\\n", "\n");
                    this.aboutText.setText(message);
                }
            }

            try {
                // Links are applied to whatever aboutText holds now, which is the layout's own
                // text if no B010 entry matched. The fixed phrase and the package name resource
                // are passed to the helper.
                TextLinkHelper.applyLinks(this.activity, this.aboutText, this.aboutText.getText().toString(), "\u5065\u4fdd\u5feb\u6613\u901a", this.getString(R.string.open_app_package_name));
            } catch (Exception e) {
                ;
            }
        }

        this.refreshTabs();
    }

    /**
     * Both branches set the same six properties, so repeated calls are harmless. The selected tab
     * gets white text and the selected background, and the other tab gets blue text.
     */
    final void refreshTabs() {
        if (this.noteSelected) {
            this.noteTabButton.setTextColor(this.getResources().getColor(android.R.color.white));
            this.aboutTabButton.setTextColor(this.getResources().getColor(R.color.color_bottom_blue));
            this.noteTabButton.setBackgroundResource(R.drawable.top_tab_left_selected);
            this.aboutTabButton.setBackgroundResource(R.drawable.top_tab_right_unselected);
            this.noteView.setVisibility(View.VISIBLE);
            this.aboutView.setVisibility(View.GONE);
        } else {
            this.noteTabButton.setTextColor(this.getResources().getColor(R.color.color_bottom_blue));
            this.aboutTabButton.setTextColor(this.getResources().getColor(android.R.color.white));
            this.noteTabButton.setBackgroundResource(R.drawable.top_tab_left_unselected);
            this.aboutTabButton.setBackgroundResource(R.drawable.top_tab_right_selected);
            this.noteView.setVisibility(View.GONE);
            this.aboutView.setVisibility(View.VISIBLE);
        }

    }
}
