package com.calvazo.mhbsdk.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The addresses of the SDK's server, from the settings file servers.properties beside this class.
 */
public final class ServerUrls {
    public static final String BASE_URL;
    public static final String QUERY_URL;
    public static final String UPLOAD_URL;
    public static final String CONFIRM_URL;
    public static final String REGISTER_URL;
    public static final String UPDATE_URL;
    public static final String LOGOUT_URL;

    static {
        Properties settings = new Properties();
        try (InputStream in = ServerUrls.class.getResourceAsStream("servers.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        BASE_URL = settings.getProperty("base");
        QUERY_URL = settings.getProperty("query");
        UPLOAD_URL = settings.getProperty("upload");
        CONFIRM_URL = settings.getProperty("confirm");
        REGISTER_URL = settings.getProperty("register");
        UPDATE_URL = settings.getProperty("update");
        LOGOUT_URL = settings.getProperty("logout");
    }

    private ServerUrls() {
    }
}
