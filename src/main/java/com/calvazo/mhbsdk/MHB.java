/*
 * Entry point of an SDK that gathers device and app details and checks the device before talking
 * to several server endpoints: it must be an Activity context on Android 6.0 or later, and neither
 * the root check nor the emulator check may fail. configure builds the single instance and fills
 * the shared params map. startProc and fetchData each send two requests, dispatch and postLookup,
 * whose answers meet in postCheck through the requestFlag counter. For a fetch, postCheck may go
 * on to an upload request; saveFile then writes the returned Base64 payload under the app's files
 * directory, and confirmReceipt reports it before the stream reaches the caller's
 * FetchDataCallback.
 */
package com.calvazo.mhbsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import com.jalvetro.dexguard.runtime.detection.EmulatorDetector;
import com.jalvetro.dexguard.runtime.detection.RootDetector;
import com.calvazo.mhbsdk.api.ApiRequest;
import com.calvazo.mhbsdk.api.ServerUrls;
import com.calvazo.mhbsdk.net.NetworkChecker;
import com.calvazo.mhbsdk.util.DateUtils;
import com.calvazo.mhbsdk.util.KeyStoreCrypto;
import com.calvazo.mhbsdk.util.PreferenceStore;
import com.calvazo.mhbsdk.util.parser.ResponseParser;
import com.stringguard.core.CharScrambler;
import com.stringguard.core.KeyStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MHB {

    public static String token;
    /**
     * Static map that configure refills and every request copies, so each configure call changes
     * what all later requests send.
     */
    public static HashMap<String, String> params;
    /**
     * Holds the list decoded from the lookup response's "sub" field when postLookup's check field
     * matches.
     */
    public static ArrayList<HashMap<String, String>> records;
    /**
     * Must be an Activity: configure refuses anything else, and startProc, fetchData, showDialog
     * and hideDialog check or cast it as one.
     */
    Context context;
    /**
     * Result code from the dispatch request. It is reset before each process and read by postCheck
     * once both answers are in; empty means dispatch reported success.
     */
    private String pendingData = "";

    /**
     * Private, so configure is the only way to build an instance. It prepares the preference store
     * and key store before configure reads them, then replaces the static params map.
     */
    private MHB(@NonNull Context context) {
        this.context = context;
        // Must run before any PreferenceStore.getInstance() call in configure or later methods.
        PreferenceStore.init(context);
        try {
            // Errors are only printed, so a failed key-store setup surfaces later, when encryptRsa
            // or decryptRsa runs.
            new KeyStoreCrypto();
        } catch (Exception e) {
            e.printStackTrace();
        }
        params = new HashMap<>();
        try {
            // Creating and dismissing the dialog at once leaves a ready instance that showDialog
            // can redisplay with show(). If this throws, progressDialog stays null and showDialog
            // and hideDialog do nothing.
            progressDialog = ProgressDialog.show(context, "", "", true);
            progressDialog.dismiss();
        }
        catch (Exception exception) {
        }
    }
    /**
     * Static, so the most recent caller of fetchData receives every fetch result, including
     * answers to requests started earlier.
     */
    static FetchDataCallback fetchDataCallback;
    /**
     * Static for the same reason; startProc overwrites it even though it assigns through this.
     */
    private static StartProcCallback startProcCallback;

    private ProgressDialog progressDialog;

    public static String userId;


    /**
     * Rebuilds the shared instance for an Activity and fills params with the given id, a device
     * UUID, the package name, the device model and the Android release. Any other context throws
     * before instance or params change.
     */
    public static MHB configure(Context context, String userIdNo) throws Exception
    {
        if (context instanceof Activity) {
            instance = null;
            instance = new MHB(context);
            params.put("", userIdNo);

            String storedUuid = PreferenceStore.getInstance().getDeviceUuid();
            // A missing or empty stored value means no UUID has been made yet on this install.
            if (storedUuid == null || storedUuid.equals("")) {

                String uuid = UUID.randomUUID().toString();

                // Only the RSA-encrypted form is stored; the plain value goes into params, so
                // later calls decrypt it and send the same UUID.
                String encrypted = KeyStoreCrypto.encryptRsa(context, uuid);
                PreferenceStore.getInstance().putString("", encrypted);
                params.put("", uuid);

            } else {
                // A decryption failure propagates out of configure as its declared Exception.
                String decrypted = KeyStoreCrypto.decryptRsa(PreferenceStore.getInstance().getDeviceUuid());
                params.put("", decrypted);
            }
            params.put("", "");
            params.put("", context.getPackageName());
            params.put("", Build.MODEL);
            params.put("", Build.VERSION.RELEASE);
            params.put("", "");
        } else {
            throw new Exception("");
        }

        return instance;
    }


    /**
     * Drops stored entries older than a day and reports whether fewer than five remain.
     */
    public static boolean hasPendingUserId() {
        int count = 0;
        for (Map.Entry<String, ?> entry : PreferenceStore.getInstance().getAll().entrySet()) {

            String key = entry.getKey();
            if (!key.startsWith("")) {

                continue;
            }
            try {
                // A key whose remainder does not parse as a long throws here; it is then skipped
                // without being removed or counted.
                long timestamp = Long.valueOf(key.replace("", ""));
                if (DateUtils.exceedsOneDay(timestamp, System.currentTimeMillis())) {

                    // Entries a day old or older are deleted as a side effect, so each call also
                    // prunes the store.
                    PreferenceStore.getInstance().remove(key);
                    continue;
                }
            } catch (Exception e) {
                continue;
            }
            count++;
        }
        // Four recent entries give true and five give false, which startProc reports as a failure.
        return count < 5;
    }

    /*
        start sdk process
     */

    public void startProc(StartProcCallback callback) {
        this.startProcCallback = callback;

        // Each guard reports failure and returns. Each detector gets a value and the code treats
        // any other return value as a failed check.
        try {
            if (!(context instanceof Activity)) {
                if (startProcCallback != null) {
                    startProcCallback.onStartProcFailure("");
                }
                return;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (startProcCallback != null) {
                    startProcCallback.onStartProcFailure("");
                }
                return;
            }
            if (RootDetector.isDeviceRooted(context, 998) != 998) {
                if (startProcCallback != null) {
                    startProcCallback.onStartProcFailure("");
                }
                return;
            }
            if (EmulatorDetector.isRunningInEmulator(context, 999) != 999) {
                if (startProcCallback != null) {
                    startProcCallback.onStartProcFailure("");
                }
                return;
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            if (startProcCallback != null) {
                startProcCallback.onStartProcFailure("");
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            if (startProcCallback != null) {
                startProcCallback.onStartProcFailure("");
            }
            return;
        }

        if (hasPendingUserId()) {
            // Set to 2 because dispatch and postLookup each call postCheck once, and only the
            // second call acts.
            requestFlag = 2;
            cachedData = "";
            pendingData = "";
            showDialog();
            if (NetworkChecker.isOnline(context)) {
                // local 0 marks a start process, so postCheck takes its start branch when both
                // answers are in.
                dispatch(0, null);
                postLookup(0, null);
            } else {
                if (startProcCallback != null) {
                    startProcCallback.onStartProcFailure("");
                }
                hideDialog();
                return;
            }
            return;
        } else {
            if (startProcCallback != null) {
                startProcCallback.onStartProcFailure("");
            }
            return;
        }
    }

    /**
     * fetch data process
     * @param userId
     */

    public void fetchData(String userId, FetchDataCallback callback) {
        // Runs the same guards as startProc plus a non-empty userId, then a one-minute rate limit,
        // before resetting the shared request state.
        fetchDataCallback = callback;
        try {
            if (!(context instanceof Activity)) {
                if (fetchDataCallback != null) {
                    fetchDataCallback.onFetchDataFailure("");
                }
                return;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (fetchDataCallback != null) {
                    fetchDataCallback.onFetchDataFailure("");
                }
                return;
            }
            if (RootDetector.isDeviceRooted(context, 998) != 998) {
                if (fetchDataCallback != null) {
                    fetchDataCallback.onFetchDataFailure("");
                }
                return;
            }
            if (EmulatorDetector.isRunningInEmulator(context, 999) != 999) {
                if (fetchDataCallback != null) {
                    fetchDataCallback.onFetchDataFailure("");
                }
                return;
            }
            if (TextUtils.isEmpty(userId)) {
                if (fetchDataCallback != null) {
                    fetchDataCallback.onFetchDataFailure("");
                }
                return;
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            if (fetchDataCallback != null) {
                fetchDataCallback.onFetchDataFailure("");
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            if (fetchDataCallback != null) {
                fetchDataCallback.onFetchDataFailure("");
            }
            return;
        }

        // calls less than a minute apart are refused
        if (lastFetchTime != null && !DateUtils.exceedsOneMinute(lastFetchTime, System.currentTimeMillis())) {
            if (fetchDataCallback != null) {
                fetchDataCallback.onFetchDataFailure("");
            }
            return;
        }
        // The time is recorded before the network check, so an offline attempt also starts a new
        // minute. A retry 30 seconds later is refused.
        lastFetchTime = System.currentTimeMillis();
        requestFlag = 2;
        // reset cached data
        cachedData = "";
        pendingData = "";
        showDialog();
        if (NetworkChecker.isOnline(context)) {
            // local 1 makes postCheck take the fetch branch; userId travels with both requests'
            // answers.
            dispatch(1, userId);
            postLookup(1, userId);
            return;
        }
        if (fetchDataCallback != null) {
            fetchDataCallback.onFetchDataFailure("");
        }
        hideDialog();
    }

    /**
     * Sends a copy of params to the base URL. A success clears pendingData. A failure response is
     * parsed, and pendingData takes one of its fields unless a check field equals a fixed value.
     * Both paths count once in postCheck.
     */
    private void dispatch(final int local, final String userId) {
        HashMap<String, String> requestParams = new HashMap<>(params);

        ApiRequest.sendParams(context, ServerUrls.BASE_URL, requestParams, new ApiRequest.ResponseCallback() {
            private static final long KEY = 4387617462843160507L;

            @Override
            public void onSuccess() {
                pendingData = "";
                postCheck(local, userId);
            }

            @Override
            public void onFailure(String resp) {
                try {

                    // A parse error, or a missing field that makes equals run on null, lands in
                    // the catch and leaves pendingData empty.
                    AbstractMap<String, String> result = ResponseParser.parse(resp);
                    boolean haveError = result.get(decode("").intern()).equals(decode("").intern());
                    if (!haveError) {

                        pendingData = result.get(decode("").intern());
                    }

                } catch (Exception  e) {
                    pendingData = "";

                }
                postCheck(local, userId);
            }

            // Builds text at run time. CharScrambler.scramble mixes the chars with KEY. Each char
            // from index 4 on is then XORed with one of the first four chars and with a
            // position-based multiple of KEY. The first four chars are left out of the returned
            // string, so the scrambled array must hold at least four chars.
            private String decode(String s) {
                char[] chars = s != null ? s.toCharArray() : null;
                char[] result = CharScrambler.scramble(KEY, chars);
                for (int i = 4; i < result.length; i++) {
                    result[i] = (char) (result[i] ^ result[i % 4] ^ (i - 4) * KEY);
                }
                return new String(result, 4, result.length - 4);
            }
        }, ApiRequest.HttpConnectType.HTTP_POST, null);
    }

    /**
     * Sends a copy of params to the query URL. A success clears cachedData. A failure response
     * either sets cachedData from one field or, when the check field matches, fills records. Any
     * exception resets cachedData, and every path ends in postCheck.
     */
    private void postLookup(final int local, final String userId) {

        HashMap<String, String> requestParams = new HashMap<>(params);
        ApiRequest.sendParams(context, ServerUrls.QUERY_URL, requestParams, new ApiRequest.ResponseCallback() {
            private static final char MASK = '\u53ba';
            private static final int SALT = 0;
            private static final long SEED = 0L;

            @Override
            public void onSuccess() {
                cachedData = "";
                postLookupDone();
            }

            @Override
            public void onFailure(String resp) {
                try {
                    AbstractMap<String, String> result = ResponseParser.parse(resp);
                    boolean haveError = result.get(decode("", "", "", -436093780, '\0').intern())
                            .equals(decode("", "", "", 0, '\ub391').intern());
                    if (!haveError)  {
                        cachedData = result.get(decode("", "", "", -436093780, '\0').intern());
                    } else {
                        records = ResponseParser.decode(result.get("sub"));
                    }
                } catch (Exception e) {
                    cachedData = "";
                }
                postLookupDone();
            }

            private void postLookupDone() {
                postCheck(local, userId);
            }

            // Copies seed and key, XORs the first seed char with flip and adds shift to the third
            // key char. Each data char is then XORed with a state char that KeyStream.step
            // advances for each index. The seed needs at least four chars and the key at least
            // three, otherwise indexing throws.
            private String decode(String seed, String key, String data, int shift, char flip) {
                char[] dataChars = data != null ? data.toCharArray() : null;
                char[] keyChars = key != null ? key.toCharArray() : null;
                char[] seedChars = seed != null ? seed.toCharArray() : null;
                char[] state = seedChars.clone();
                char[] keyState = keyChars.clone();
                state[0] = (char) (flip ^ state[0]);
                keyState[2] += (char) shift;
                int length = dataChars.length;
                char[] out = new char[length];
                for (int i = 0; i < length; i++) {
                    KeyStream.step(state, keyState, i);
                    out[i] = (char) (dataChars[i] ^ state[(i + 3) % 4] ^ SEED ^ SALT ^ MASK);
                }
                return new String(out);
            }
        }, ApiRequest.HttpConnectType.HTTP_POST, null);
    }

    /**
     * Counts outstanding answers. It goes 2 to 1 on the first answer, which is ignored, and 1 to 0
     * on the second, which proceeds. It is static, so processes on different instances share it.
     */
    private static int requestFlag = 2;
    /**
     * Filled from the lookup response and cleared at the start of each process.
     */
    public static String cachedData = "";

    // runs once both pending requests have answered
    private synchronized void postCheck(int local, final String userId) {

        // synchronized makes the decrement and test atomic for this instance, so two answers
        // cannot both see zero; a third call would take the counter to -1 and do nothing.
        if (0 == -- requestFlag) {
            // The fetch branch checks pendingData first, then the token stored under the user id.
            // The start branch opens the service description screen or reports failure.
            if (local != 0) {
                // A code from dispatch ends the fetch at once through handleResult, and no upload
                // is tried.
                if (!TextUtils.isEmpty(pendingData)) {
                    handleResult(pendingData);

                } else {
                    // The stored token is sent as it is stored, without decrypting it here.
                    String encryptedToken  = PreferenceStore.getInstance().getString(userId);
                    boolean need = TextUtils.isEmpty(encryptedToken);


                    if (need) {



                        handleResult("");

                    } else {
                        if (!NetworkChecker.isOnline(context)) {
                            // network fail

                            handleResult("");
                            return;
                        }
                        // upload the stored token
                        HashMap<String, String> requestParams = new HashMap<>(params);
                        // The token goes into a copy, so the shared params map holds no
                        // user-specific entry between requests.
                        requestParams.put(decodeString(-439579266, -113, (short) 0, 1296482403, (byte) 0).intern(), encryptedToken);
                        ApiRequest.sendParams(context, ServerUrls.UPLOAD_URL, requestParams, new ApiRequest.ResponseCallback() {
                            @Override
                            public void onSuccess() {
                                handleResult("");
                            }

                            @Override
                            public void onFailure(String resp) {
                                try {
                                    // A failure response carries the file name, size and Base64
                                    // content. A parse error, a NumberFormatException from the
                                    // size, a lack of space or a write error ends the fetch
                                    // through handleResult.
                                    AbstractMap<String, String> result = ResponseParser.parse(resp);
                                    String fileName = result.get("");
                                    FileInputStream stream = saveFile(fileName, Long.parseLong(result.get("")), result.get(""));
                                    confirmReceipt(userId, stream, fileName, result.get(""));
                                } catch (Exception e) {
                                    handleResult("");
                                }
                            }
                        }, ApiRequest.HttpConnectType.HTTP_POST, null);

                    }

                }
            } else
            {
                // The dialog is hidden first. An empty pendingData means dispatch succeeded, so
                // success is reported and the service description activity is started from this
                // Activity context.
                hideDialog();
                if (TextUtils.isEmpty(pendingData))
                {
                    if (startProcCallback != null)
                    {
                        startProcCallback.onStarProcSuccess();

                    }
                    Intent i = new Intent();
                    i.setClass(context,
                            ServiceDescriptionActivity.class);
                    context.startActivity(i);
                }
                else if (pendingData.equals(""))
                {
                    if (startProcCallback != null)
                    {
                        startProcCallback.onStartProcFailure("");

                    }
                }
                else if (pendingData.equals(""))
                {
                    if (startProcCallback != null)
                    {
                        startProcCallback.onStartProcFailure("");

                    }
                }
                else if (!pendingData.equals(""))
                {
                    if (startProcCallback != null)
                    {
                        startProcCallback.onStartProcFailure("");

                    }
                }
                else
                {
                    if (startProcCallback != null)
                    {
                        startProcCallback.onStartProcFailure("");

                    }

                }
            }
        }
    }



    /**
     * Hides the dialog and passes the code to the fetch callback. Every branch, the fallback
     * included, calls onFetchDataFailure. A null code would throw at the first equals.
     */
    final void handleResult(String code) {
        hideDialog();
        if (code.equals("")) {
            if (fetchDataCallback != null) {
                fetchDataCallback.onFetchDataFailure("");
            }
        } else if (code.equals("")) {
            if (fetchDataCallback != null) {
                fetchDataCallback.onFetchDataFailure("");
            }
        } else if (code.equals("")) {
            if (fetchDataCallback != null) {
                fetchDataCallback.onFetchDataFailure("");
            }
        } else if (code.equals("")) {
            if (fetchDataCallback != null) {
                fetchDataCallback.onFetchDataFailure("");
            }
        } else if (code.equals("")) {
            if (fetchDataCallback != null) {
                fetchDataCallback.onFetchDataFailure("");
            }
        } else if (code.equals("")) {
            if (fetchDataCallback != null) {
                fetchDataCallback.onFetchDataFailure("");
            }
        } else if (code.equals("")) {
            if (fetchDataCallback != null) {
                fetchDataCallback.onFetchDataFailure("");
            }
        } else if (code.equals("")) {
            if (fetchDataCallback != null) {
                fetchDataCallback.onFetchDataFailure("");
            }
        } else if (code.equals("")) {
            if (fetchDataCallback != null) {
                fetchDataCallback.onFetchDataFailure("");
            }
        } else if (code.equals("")) {
            if (fetchDataCallback != null) {
                fetchDataCallback.onFetchDataFailure("");
            }
        } else if (code.equals("")) {
            if (fetchDataCallback != null) {
                fetchDataCallback.onFetchDataFailure("");
            }
        } else if (code.equals("")) {
            if (fetchDataCallback != null) {
                fetchDataCallback.onFetchDataFailure("");
            }
        }
        else {
            if (fetchDataCallback != null) {
                fetchDataCallback.onFetchDataFailure("");
            }
        }
    }

    public interface FetchDataCallback {
        /**
         * The stream is open on the saved file, and confirmReceipt deletes that file right after
         * this call returns.
         */
        void onFetchDataSuccess(FileInputStream in, String text);
        void onFetchDataFailure(String text);
    }

    public interface StartProcCallback {
        void onStarProcSuccess();
        void onStartProcFailure(String text);
    }


    /**
     * Static, so the one-minute limit in fetchData spans all instances; it stays null until a
     * fetch first passes its guards.
     */
    private static Long lastFetchTime = null;
    /**
     * Shows the prepared dialog only while the Activity is not finishing and the dialog is not
     * already up. Any cast or window error is swallowed, so the dialog never blocks a request.
     */
    private void showDialog() {
        Activity activity;

        try {

            activity = (Activity) context;

            if (activity != null && !activity.isFinishing()) {
                if ((progressDialog != null) && (!progressDialog.isShowing())) {
                    progressDialog.show();
                }
            }
        } catch (Exception e) {
        }
    }

    final void hideDialog() {
        Activity activity;
        boolean isFinished = false;
        try {
            activity = ((Activity)context);

            // The two flips leave isFinished true exactly when the Activity exists and is not
            // finishing, so the dialog is dismissed only in that case.
            isFinished = !(activity != null && !activity.isFinishing());
            if (isFinished)
                isFinished = false;
            else
                isFinished = true;


            if (isFinished) {
                if ((progressDialog != null) && (progressDialog.isShowing())) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) { }

    }

    // writes the Base64 payload to the app's files dir after checking the free space in KB
    FileInputStream saveFile(String fileName, long size, String data) throws Exception {
        // StatFs on the files directory gives the free space. The long getters are used from API
        // 18 and the int getters before that, cast to long before multiplying so the product
        // cannot overflow an int.
        StatFs fs = new StatFs(context.getFilesDir().getPath());
        long available;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            available = fs.getBlockSizeLong() * fs.getAvailableBlocksLong();
        } else {
            available = (long) fs.getBlockSize() * fs.getAvailableBlocks();
        }
        // size is compared in KB. For example, 1,048,576 free bytes give 1024, so a size of 1025
        // throws and 1024 passes.
        if (size > available / 1024L) {
            throw new Exception("");
        }
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        // resolveInFilesDir throws for a name that leads outside the files directory, so no write
        // happens for it.
        File file = resolveInFilesDir(fileName);
        FileOutputStream stream = new FileOutputStream(file);
        OutputStream out = new BufferedOutputStream(stream);
        try {
            out.write(bytes);
            out.flush();
        } finally {
            // Closing in finally releases the file even when the write throws.
            out.close();
        }
        // A new read stream on the written file; whoever receives it owns it.
        return new FileInputStream(file);
    }

    /**
     * Reads the user's stored token again and posts it with params to the confirm URL. On a
     * success response the file is deleted and the fetch ends through handleResult. On a failure
     * response the dialog is hidden, the callback gets the stream and text, and the file is then
     * deleted. A missing token or no network ends the fetch before any request.
     */
    void confirmReceipt(final String userId, final FileInputStream stream, final String fileName, final String text) {
        String encryptedToken = PreferenceStore.getInstance().getString(userId);
        if (TextUtils.isEmpty(encryptedToken)) {
            handleResult("");
            return;
        }
        if (!NetworkChecker.isOnline(context)) {
            handleResult("");
            return;
        }
        HashMap<String, String> requestParams = new HashMap<>(params);
        requestParams.put(decodeString(-439579266, -113, (short) 0, 1296482403, (byte) 0).intern(), encryptedToken);
        ApiRequest.sendParams(context, ServerUrls.CONFIRM_URL, requestParams, new ApiRequest.ResponseCallback() {
            @Override
            public void onSuccess() {
                deleteFile(fileName);
                handleResult("");
            }

            @Override
            public void onFailure(String resp) {
                hideDialog();
                if (fetchDataCallback != null) {
                    fetchDataCallback.onFetchDataSuccess(stream, text);
                }
                deleteFile(fileName);
            }
        }, ApiRequest.HttpConnectType.HTTP_POST, null);
    }

    void deleteFile(String fileName) {
        try {
            // Path errors are ignored and the result of delete is not checked, so a missing file
            // passes silently.
            resolveInFilesDir(fileName).delete();
        } catch (IOException e) {
        }
    }

    /**
     * Canonical paths resolve ".." parts and symbolic links before the prefix test. Appending the
     * separator stops a sibling such as "files2" from matching "files", and it also rejects the
     * directory itself.
     */
    private File resolveInFilesDir(String fileName) throws IOException {
        File base = context.getFilesDir().getCanonicalFile();
        File file = new File(base, fileName).getCanonicalFile();
        if (!file.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("");
        }
        return file;
    }


    /**
     * Tables and seeds read only by decodeString.
     */
    private static byte[] byteKeys = {};
    private static short[] shortKeys;
    private static int decodeOffset = 123;
    private static int keySeed = 439579266;
    private static int fieldSeed = -1296482288;

    /**
     * Builds a string from its numeric arguments. The length is b plus decodeOffset; when that sum
     * is -1, a table entry gives the length instead. The first char is d plus fieldSeed. Each
     * later char adds one table entry, offset by c and XORed with e, to the previous char, while
     * the table index counts down from a start derived from a, the length and keySeed.
     */
    static String decodeString(int a, int b, short c, int d, byte e)
    {
        StringBuilder value = new StringBuilder();
        int length = b + decodeOffset;
        boolean bTime = length == -1;
        if (bTime) {
            // byteKeys is used whenever it is non-null, and shortKeys only otherwise.
            if (byteKeys != null) {
                length = (byte)(byteKeys[keySeed + a] + decodeOffset);
            }
            else {
                length = (short)(shortKeys[keySeed + a] + decodeOffset);
            }
        }
        // A length of zero or less returns an empty string; a length of 1 yields only the first
        // char and reads no table entry.
        if (length > 0)
        {
            int secondsField = a + length - 2 + keySeed;
            if (bTime) {
                secondsField++;
            }
            char v = (char)(d + fieldSeed);

            value.append(v);
            for (int charValue = 1; charValue < length; charValue++)
            {
                if (byteKeys != null) {
                    v += (byte)(byteKeys[secondsField] + c) ^ e;
                    secondsField--;
                }
                else {
                    v += (short)(shortKeys[secondsField] + c) ^ e;
                    secondsField--;
                }
                value.append(v);
            }
        }
        return value.toString();
    }
    /**
     * Replaced by each configure call; requests started on an older instance still write the
     * shared static fields.
     */
    private static MHB instance;
}
