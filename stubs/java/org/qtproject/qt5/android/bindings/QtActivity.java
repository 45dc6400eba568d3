/*
 * Stand-in for Qt 5's Android binding (no registry serves it): an Activity with the members that
 * DatapaqActivity uses. Like Qt's loader, onCreate loads the app's native library, named by the
 * activity's android.app.lib_name meta-data, before the app runs.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class QtActivity extends Activity
{
    protected String[] QT_ANDROID_THEMES = null;
    protected String QT_ANDROID_DEFAULT_THEME = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try {
            Bundle metaData = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            System.loadLibrary(metaData.getString("android.app.lib_name"));
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
