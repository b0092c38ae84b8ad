/*
 * Runs the medical-data SDK against a local SdkServer that records the path of each request it
 * receives. A keystore provider is registered and the server is started once for the whole class.
 * Before each test, MHB is configured with a fresh Activity host. The tests then walk the screens:
 * service description, card login, login help, plan selection, the data categories and the note.
 * For server calls, the tests store the size of the request list beforehand and check only the
 * requests made after it. Two helpers read the latest dialog's message and, by reflection, the
 * captcha code held inside ValidationCodeView.
 */
package com.calvazo.mhbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.calvazo.mhbsdk.util.KeyStoreCrypto;
import com.calvazo.mhbsdk.util.PreferenceStore;
import com.calvazo.mhbsdk.util.ValidationCodeView;
import com.parse.ParseTesting;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import keystore.AndroidKeyStoreProvider;
import mhbserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class MedicalDataSdkTest {
    /**
     * The server and its request list are shared by every test and never reset, so tests compare
     * request counts rather than absolute indexes.
     */
    private static final SdkServer server = new SdkServer();
    private final List<String> results = new ArrayList<>();
    private Application app;
    private Activity host;

    @BeforeClass
    public static void startServer() throws Exception {
        // The AndroidKeyStoreProvider is registered with java.security before the server starts
        // and before any test uses KeyStoreCrypto.
        Security.addProvider(new AndroidKeyStoreProvider());
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void openHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Every test starts with MHB configured for an Activity host and the caller id "caller-1".
        MHB.configure(host, "caller-1");
    }

    @Test
    public void configureKeepsTheDeviceIdItStoredFirst() throws Exception {
        String stored = PreferenceStore.getInstance().getDeviceUuid();
        MHB.configure(host, "caller-1");

        assertEquals(stored, PreferenceStore.getInstance().getDeviceUuid());
        // The stored device id is encrypted; decrypting it gives a 36-character UUID-shaped
        // string, and a second configure leaves it unchanged.
        assertTrue(KeyStoreCrypto.decryptRsa(stored).matches("[0-9a-f-]{36}"));
        try {
            // Configuring with an Application rather than an Activity must throw.
            MHB.configure(app, "caller-1");
            throw new AssertionError("an application context was taken");
        } catch (Exception expected) {
        }
    }

    @Test
    public void startProcChecksInWithTheServerAndOpensTheServiceDescription() throws Exception {
        MHB.configure(host, "caller-1").startProc(new MHB.StartProcCallback() {
            public void onStarProcSuccess() {
                results.add("ok");
            }

            public void onStartProcFailure(String message) {
                results.add("failed");
            }
        });
        // The callback arrives asynchronously, so the test waits until either branch has added a
        // result.
        ParseTesting.await(() -> !results.isEmpty());

        assertEquals("ok", results.get(0));
        // A successful start makes both a check request and a query request before it opens the
        // description screen.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/mhb/check")));
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/mhb/query")));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ServiceDescriptionActivity.class.getName(), opened.getComponent().getClassName());

        Activity description = Robolectric.buildActivity(ServiceDescriptionActivity.class, opened).setup().get();
        description.findViewById(R.id.nhisdk_about_continue_btn).performClick();
        // "Continue" opens the card login screen and finishes the description screen.
        assertEquals(CardLoginActivity.class.getName(), shadowOf(description).getNextStartedActivity().getComponent().getClassName());
        assertTrue(description.isFinishing());
    }

    @Test
    public void loginChecksTheFormBeforeItAsksTheServer() throws Exception {
        CardLoginActivity login = Robolectric.buildActivity(CardLoginActivity.class).setup().get();
        // With an empty form, the id-number error is shown first.
        login.findViewById(R.id.nhisdk_login_btn).performClick();
        assertEquals(login.getString(R.string.nhisdk_error_id_number), latestMessage());

        login.identityCardNoInput.setText("a123456789");
        login.cardNoHint.performClick();
        login.cardNoEdit1.setText("1234");
        login.cardNoEdit2.setText("5678");
        login.findViewById(R.id.nhisdk_login_btn).performClick();
        // With only two of the three card-number fields filled, the card error is shown.
        assertEquals(login.getString(R.string.nhisdk_error_card), latestMessage());

        login.cardNoEdit3.setText("9012");
        login.cardPasswordInput.setText("secret");
        String code = captcha(login.validationCodeView);
        // The answer is chosen to differ from the real code, even when the code is "0000".
        login.validationCodeInput.setText(code.equals("0000") ? "1111" : "0000");
        login.findViewById(R.id.nhisdk_login_btn).performClick();
        assertEquals(login.getString(R.string.nhisdk_login_validation_code_error), latestMessage());
        // A wrong captcha clears the code input.
        assertEquals("", login.validationCodeInput.getText().toString());

        // Only requests made after this count belong to the login that follows.
        int asked = server.requests.size();
        // The captcha is read again from the view, and this entry matches it.
        login.validationCodeInput.setText(captcha(login.validationCodeView));
        login.findViewById(R.id.nhisdk_login_btn).performClick();
        ParseTesting.await(() -> server.requests.size() > asked);
        assertTrue(server.requests.get(asked).startsWith("/mhb/login"));
    }

    @Test
    public void loginHelpSwitchesTabsAndOpensTheCompanionApp() {
        LoginDescriptionActivity help = Robolectric.buildActivity(LoginDescriptionActivity.class).setup().get();
        assertTrue(help.findViewById(R.id.nhisdk_login_desc_open_app_btn).isShown());
        help.findViewById(R.id.nhisdk_login_desc_tab_about).performClick();
        assertTrue(help.findViewById(R.id.nhisdk_login_desc_about_view).isShown());
        assertTrue(!help.findViewById(R.id.nhisdk_login_desc_account_view).isShown());

        help.findViewById(R.id.nhisdk_login_desc_open_app_btn).performClick();
        Intent store = shadowOf(help).getNextStartedActivity();
        assertTrue(store.getDataString().contains(help.getString(R.string.open_app_package_name)));
    }

    @Test
    public void planPickOpensTheCategoriesWhichShowTheNoteAndAskTheServer() {
        PlanSelectActivity plan = Robolectric.buildActivity(PlanSelectActivity.class).setup().get();
        plan.findViewById(R.id.nhisdk_plan_pick_item_btn).performClick();
        Intent pick = shadowOf(plan).getNextStartedActivity();
        assertEquals(MedicalDataProductionActivity.class.getName(), pick.getComponent().getClassName());

        MedicalDataProductionActivity production = Robolectric.buildActivity(MedicalDataProductionActivity.class, pick).setup().get();
        Intent note = shadowOf(production).getNextStartedActivity();
        assertEquals(DataNoteActivity.class.getName(), note.getComponent().getClassName());
        DataNoteActivity noteScreen = Robolectric.buildActivity(DataNoteActivity.class, note).setup().get();
        noteScreen.findViewById(R.id.nhisdk_data_note_tab_about_btn).performClick();
        assertTrue(noteScreen.findViewById(R.id.nhisdk_data_note_about_view).isShown());

        int asked = server.requests.size();
        // Cancelling the note returns control to the production screen, which then asks the server
        // for categories.
        shadowOf(production).receiveResult(note, Activity.RESULT_CANCELED, null);
        ParseTesting.await(() -> server.requests.size() > asked);
        assertTrue(server.requests.get(asked).startsWith("/mhb/categories"));

        plan.findViewById(R.id.nhisdk_data_logout).performClick();
        Intent logout = shadowOf(plan).getNextStartedActivity();
        assertEquals(CardLoginActivity.class.getName(), logout.getComponent().getClassName());
        // The logout intent carries exactly FLAG_ACTIVITY_CLEAR_TOP and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, logout.getFlags());
    }

    @Test
    public void fetchDataRefusesAMissingUserAndASecondCallWithinAMinute() throws Exception {
        MHB sdk = MHB.configure(host, "caller-1");
        MHB.FetchDataCallback callback = new MHB.FetchDataCallback() {
            public void onFetchDataSuccess(java.io.FileInputStream file, String text) {
                results.add("file");
            }

            public void onFetchDataFailure(String message) {
                results.add("failed");
            }
        };
        int asked = server.requests.size();
        // An empty user id fails at once, with no request sent to the server.
        sdk.fetchData("", callback);
        assertEquals(1, results.size());
        assertEquals(asked, server.requests.size());

        sdk.fetchData("user-1", callback);
        ParseTesting.await(() -> results.size() == 2);
        assertNotEquals(asked, server.requests.size());

        int afterFirst = server.requests.size();
        // A second fetch for the same user right after the first fails at once and sends no
        // request.
        sdk.fetchData("user-1", callback);
        assertEquals(3, results.size());
        assertEquals(afterFirst, server.requests.size());
    }

    /**
     * Reads the message view of the latest dialog, which must be a support-library AlertDialog for
     * this cast to succeed.
     */
    private static String latestMessage() {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Reads the private "code" field by reflection to get the captcha text that the view currently
     * holds.
     */
    private static String captcha(ValidationCodeView view) throws Exception {
        Field code = ValidationCodeView.class.getDeclaredField("code");
        code.setAccessible(true);
        return (String) code.get(view);
    }
}
