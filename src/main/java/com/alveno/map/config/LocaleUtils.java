package com.alveno.map.config;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.support.annotation.RequiresApi;

import java.util.Locale;

/**
 * Wraps a Context so its resources resolve in a chosen Locale; a null locale leaves the context
 * unchanged.
 */
public class LocaleUtils {

    /**
     * 更新 configuration 的 Locale
     * @param baseContext baseContext
     * @param locale locale
     * @return Context
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private static Context updateContextLocale(Context baseContext, Locale locale) {
        if (locale == null) {
            return baseContext;
        }
        // This configuration object is read back from the base resources and then mutated, so the
        // base context's configuration also carries the new locale.
        Configuration configuration = baseContext.getResources().getConfiguration();
        configuration.setLocale(locale);
        LocaleList localeList = new LocaleList(locale);
        // This also changes the process-wide default LocaleList, not just the returned context.
        LocaleList.setDefault(localeList);
        configuration.setLocales(localeList);

        // On API 24+ the caller must use the returned context; the base context's resources are
        // not updated through updateConfiguration.
        return baseContext.createConfigurationContext(configuration);
    }

    /**
     * 包装语言
     * @param baseContext baseContext
     * @param newLocale newLocale
     * @return Context
     */
    public static Context wrapContextLocale(Context baseContext, Locale newLocale) {
        Context context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 24及以上使用 updateContextLocale 更新 configuration 的 Locale
            context = updateContextLocale(baseContext, newLocale);
        }else {
            // 24以下使用 updateResourcesLocale 更新 resources 的 Locale
            context = baseContext;
            // Below API 24 the base context itself is mutated and returned, and the process
            // default Locale changes too.
            updateResourcesLocale(baseContext, newLocale);
        }
        return context;
    }

    /**
     * 更新 resources 的 Locale
     * @param context context
     * @param locale locale
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static void updateResourcesLocale(Context context, Locale locale) {
        if (locale == null) {
            return;
        }

        Resources resources = context.getResources();
        // Sets the JVM default locale so Locale-dependent formatting matches the resources.
        Locale.setDefault(locale);
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
