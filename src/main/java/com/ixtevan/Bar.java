/*
 * Declares static native methods implemented in native code, which the activity calls for logging,
 * shutdown, exit checks, back navigation and file opening.
 */
package com.ixtevan;

class Bar
{
    public static native void myDebugOutput(String arg);
    public static native void appShutdown();
    public static native boolean allowExit();
    public static native void showPreviousPage();
    public static native void myMessageBox(String arg);
    public static native void openUri(String arg, boolean overwriteFile);
}
