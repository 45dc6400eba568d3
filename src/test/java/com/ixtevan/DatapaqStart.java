package com.ixtevan;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (no test): runs the app in its host as Android starts it. The first file of -Dfiles
 * (separated by commas) is opened at launch, each further one while the app runs; with none, the
 * app starts from its launcher. What it hands to the native side shows in the native log.
 */
@RunWith(RobolectricTestRunner.class)
public class DatapaqStart
{
    @Test
    public void start()
    {
        String[] files = System.getProperty("files", "").split(",");
        Context context = RuntimeEnvironment.getApplication();
        if (files[0].isEmpty()) {
            Robolectric.buildActivity(DatapaqActivity.class,
                    context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
            return;
        }
        DatapaqActivity activity = Robolectric.buildActivity(DatapaqActivity.class, view(files[0])).setup().get();
        activity.MyFileOpen();
        for (int i = 1; i < files.length; i++)
            activity.onNewIntent(view(files[i]));
    }

    private static Intent view(String file)
    {
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
    }
}
