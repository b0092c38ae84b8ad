package com.alveno.location.xunjimap;

import android.content.Context;

import com.alveno.location.R;
import com.alveno.location.xunjimap.model.parse.AndroidLSR;
import com.alveno.location.xunjimap.model.parse.App;
import com.alveno.location.xunjimap.model.parse.Background;
import com.alveno.location.xunjimap.model.parse.FeedBack;
import com.alveno.location.xunjimap.model.parse.LocationShare;
import com.alveno.location.xunjimap.model.parse.NavigationPhoto;
import com.alveno.location.xunjimap.model.parse.POI;
import com.alveno.location.xunjimap.model.parse.POIGenre;
import com.alveno.location.xunjimap.model.parse.Project;
import com.alveno.location.xunjimap.model.parse.Punch;
import com.alveno.location.xunjimap.model.parse.Synonym;
import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import bolts.Task;

/**
 * The location SDK's set-up: the host app calls {@link #init} once, and the SDK then knows the
 * host's {@link App} row, whose projects are the maps it may open.
 */
public class XJLocationSDK {
    /**
     * Null until the App query below succeeds. It stays null if the query fails or no row has this
     * package name, since onSuccess runs only on success.
     */
    public static App app;
    public static boolean debug;
    public static Context context;
    public static boolean showSignalStrengthTip = true;

    /**
     * Initialises Parse from the settings ips_parse_server and ips_parse_app_id, with no local
     * datastore (the queries set cache policies), and fetches the App row of this package.
     */
    public static Task<Void> init(Context context) {
        // Kept as the application context so this static field never holds an Activity.
        XJLocationSDK.context = context.getApplicationContext();
        // Subclasses are registered before Parse.initialize, as Parse requires, so queries hand
        // back these typed classes.
        ParseObject.registerSubclass(AndroidLSR.class);
        ParseObject.registerSubclass(App.class);
        ParseObject.registerSubclass(Background.class);
        ParseObject.registerSubclass(FeedBack.class);
        ParseObject.registerSubclass(LocationShare.class);
        ParseObject.registerSubclass(NavigationPhoto.class);
        ParseObject.registerSubclass(POI.class);
        ParseObject.registerSubclass(POIGenre.class);
        ParseObject.registerSubclass(Project.class);
        ParseObject.registerSubclass(Punch.class);
        ParseObject.registerSubclass(Synonym.class);
        Parse.initialize(new Parse.Configuration.Builder(XJLocationSDK.context)
                .applicationId(context.getString(R.string.ips_parse_app_id))
                .server(context.getString(R.string.ips_parse_server))
                .build());
        // Matched by the host's own package name, so each host sees only its own App row. The
        // returned task lets the caller wait until app is set.
        return ParseQuery.getQuery(App.class).whereEqualTo("packageName", context.getPackageName())
                .getFirstInBackground().onSuccess(task -> {
                    app = task.getResult();
                    return null;
                });
    }
}
