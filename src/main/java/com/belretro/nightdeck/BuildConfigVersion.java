/*
 * Reads the installed package's version name through PackageManager, and falls back to the
 * build-time BuildConfig value when the lookup throws NameNotFoundException.
 */
package com.belretro.nightdeck;

import android.content.Context;
import android.content.pm.PackageManager;

/** The app's version name, as the installed package reports it. */
final class BuildConfigVersion {

    private BuildConfigVersion() {}

    static String name(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_NAME; // the same value, fixed at build time
        }
    }
}
