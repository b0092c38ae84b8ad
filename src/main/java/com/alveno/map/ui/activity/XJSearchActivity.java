/*
 * A search screen for one region id, with a "type" extra that picks the hint shown in the input.
 * Typed text and recognized speech both go through search, which first saves the keyword to the
 * stored history and then asks the presenter for matching regions. onSearchResult either shows a
 * toast when nothing matched, or returns the keyword, the regions and the type as the activity
 * result and closes. Two fragments share one container: the genre fragment is shown and the
 * history fragment is hidden, and the voice recognizer callback switches between them. Speech
 * input needs storage and audio permissions, then starts the system recognizer with request code
 * 2.
 */
package com.alveno.map.ui.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alveno.location.xunjimap.model.bean.DataHolder;
import com.alveno.location.xunjimap.model.bean.LocationRegionData;
import com.alveno.location.xunjimap.model.bean.LocationRegionIconData;
import com.alveno.location.xunjimap.model.bean.LocationRegionTagData;
import com.alveno.location.xunjimap.utils.KeyboardUtils;
import com.alveno.location.xunjimap.utils.MixpanelEvent;
import com.alveno.location.xunjimap.utils.SpUtils;
import com.alveno.location.xunjimap.utils.T;
import com.alveno.map.R;
import com.alveno.map.base.BasePresenterActivity;
import com.alveno.map.layout.Releasable;
import com.alveno.map.layout.VoiceRecognizerFactory;
import com.alveno.map.search.fragment.GenreSearchFragment;
import com.alveno.map.search.fragment.HistorySearchFragment;
import com.alveno.map.presenter.GenrePresenter;
import com.alveno.map.presenter.contract.SearchView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class XJSearchActivity extends BasePresenterActivity<GenrePresenter> implements View.OnClickListener, SearchView {
    private ImageView searchIcon;
    private EditText searchEditText;
    private Releasable voiceRecognizer;

    private GenreSearchFragment genreFragment;
    private HistorySearchFragment historyFragment;
    private String searchId;
    private String searchType;
    private ArrayList<LocationRegionData> locationRegions;

    /**
     * Only an activity started for a result receives the keyword and regions that onSearchResult
     * sends back.
     */
    protected static Intent createIntent(Context context, String region, String type) {
        Intent intent = new Intent(context, XJSearchActivity.class);
        intent.putExtra("id", region);
        intent.putExtra("type", type);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ipsmap_activity_search;
    }

    /**
     * After a restore, the two fragments are found again by their tags "genre" and "history"
     * instead of being added twice. In both branches the genre fragment ends up shown.
     */
    private void setupFragments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            genreFragment = (GenreSearchFragment) getSupportFragmentManager().findFragmentByTag("genre");
            historyFragment = (HistorySearchFragment) getSupportFragmentManager().findFragmentByTag("history");
            getSupportFragmentManager().beginTransaction()
                    .show(genreFragment)
                    .hide(historyFragment)
                    .commit();
        } else {
            genreFragment = GenreSearchFragment.newInstance(this.searchId, this.searchType);
            historyFragment = HistorySearchFragment.newInstance(this.searchId, this.searchType);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.flContent, genreFragment, "genre")
                    .add(R.id.flContent, historyFragment, "history")
                    .hide(historyFragment)
                    .commit();
        }
    }


    @Override
    protected void initViews() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        searchIcon = findViewById(R.id.iv_search);
        searchEditText = findViewById(R.id.et_search);
        findViewById(R.id.iv_back).setOnClickListener(this);
        searchIcon.setOnClickListener(this);

        this.searchId = getIntent().getStringExtra("id");
        this.searchType = getIntent().getStringExtra("type");
        locationRegions = DataHolder.getInstance().getLocationRegions();

        setupFragments(savedInstanceState);

        // Needs the "type" extra: "target" gets the destination hint, and any other value gets the
        // starting-point hint.
        if (searchType.equals("target")) {
            searchEditText.setHint(R.string.ipsmap_destination);
        } else {
            searchEditText.setHint(R.string.ipsmap_starting_point);
        }

        searchEditText.setOnEditorActionListener(this::onEditorAction);

        // The recognizer calls back into showFragment with a boolean; onDestroy releases it.
        voiceRecognizer = VoiceRecognizerFactory.create(this, this::showFragment);
    }

    /**
     * Handles both the IME search action and a hardware Enter key press (its key up is not a second
     * search). Blank or whitespace-only input
     * only shows a toast. The event is consumed in both cases.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            String content = searchEditText.getText().toString();
            if (TextUtils.isEmpty(content.trim())) {
                T.showShort(R.string.ipsmap_empty_search_content);
            } else {
                KeyboardUtils.hideKeyboard(this);
                // The untrimmed text is what gets saved and searched, so " shop " keeps its
                // spaces.
                search(content, "Search Text");
            }
            return true;
        }
        return false;
    }

    /**
     * Exactly one of the two fragments is shown after each call; true shows the history fragment.
     */
    private void showFragment(boolean showHistory) {
        if (showHistory) {
            getSupportFragmentManager().beginTransaction()
                    .show(historyFragment)
                    .hide(genreFragment)
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .show(genreFragment)
                    .hide(historyFragment)
                    .commit();
        }
    }

    /**
     * Search history is stored as a JSON array string. An exact match already in the array is not
     * added again, so ["a","b"] plus "a" stays as it is, while plus "c" it becomes ["a","b","c"].
     * If the stored string is not valid JSON, the exception is caught, nothing is saved and the
     * history fragment is not reloaded.
     */
    private void saveSearchHistory(String content) {
        String history = SpUtils.getSearchHistoryJson(appContext);
        try {
            boolean append = true;
            JSONArray array = new JSONArray();
            if (!TextUtils.isEmpty(history)) {
                array = new JSONArray(history);
            }

            for (int i = 0; i < array.length(); i++) {
                if (array.optString(i).equals(content)) {
                    append = false;
                    break;
                }
            }

            if (append) {
                array.put(content);
            }
            SpUtils.setSearchHistory(appContext, array.toString());
            // Reloads the history fragment so the new entry appears without reopening the screen.
            historyFragment.loadSearchHistory();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * History is saved before the search request, so a keyword is recorded even when it finds no
     * regions.
     */
    private void search(String content, String way) {
        saveSearchHistory(content);
        presenter.searchBySynonym(this.searchId, content, way, locationRegions);
    }


    @Override
    public void onStoragePermissionGranted() {
        // Request code 2 here is the code that onActivityResult checks for.
        Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.ipsmap_start_speak));
        try {
            startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            T.showShort(R.string.ipsmap_device_not_support_voice);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK) {
            ArrayList<String> texts = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String result = "";
            for (int i = 0; i < texts.size(); i++) {
                // Joins all candidate results with no separator, so ["ab","c"] becomes "abc".
                result += texts.get(i);
            }
            if (!result.isEmpty()) {
                // The presenter normalizes the spoken text before it is searched and saved; the
                // text field is cleared instead of showing the keyword.
                String kw = presenter.normalizeKeyword(result);
                searchEditText.setText("");
                search(kw, "Search Voice");
            }
        }
    }

    @Override
    public void onSearchResult(String keyword, String way, ArrayList<LocationRegionData> regions) {
        // The event is logged before the branch below, so an empty result is logged too, with a
        // count of 0.
        MixpanelEvent.search(keyword, regions.size(), way);

        if (regions.size() == 0) {
            T.showShort(getString(R.string.ipsmap_no_search_result, keyword));
        } else {
            Intent intent = new Intent();
            intent.putExtra("result_search_content", keyword);
            intent.putExtra("result_search_result", regions);
            intent.putExtra("type", searchType);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        } else if (v.getId() == R.id.iv_search) {
            // Speech input needs storage and audio access; if either is missing, askPermissions
            // asks for both with code 2.
            boolean hasPermission = hasPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.RECORD_AUDIO});
            if (hasPermission) {
                onStoragePermissionGranted();
            } else {
                askPermissions(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO});
            }
        }
    }

    @Override
    public void showTags(List<LocationRegionTagData> data) {

    }

    @Override
    public void showGenres(List<LocationRegionIconData> data) {

    }

    @Override
    public void showHotTags(List<String> tagList, List<LocationRegionIconData> selectedIcons) {

    }

    @Override
    public void onGenreResult(LocationRegionIconData data, ArrayList<LocationRegionData> regions) {
    }

    @Override
    public void finish() {
        super.finish();
        // Hides the soft keyboard every time the screen closes, whether by back, by a result or by
        // the system.
        KeyboardUtils.hideKeyboard(this);
    }

    @Override
    protected void onDestroy() {
        // Releases the recognizer before the base class tears the activity down.
        if (voiceRecognizer != null) {
            voiceRecognizer.release();
        }
        super.onDestroy();
    }
}
