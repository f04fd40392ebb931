package com.galdetix.android.keystone.utils;

public class CrashReporterExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler exceptionHandler;

    /**
     * The default handler is captured when this object is constructed, so create it before
     * installing it as the default, or it would capture and call itself.
     */
    public CrashReporterExceptionHandler() {
        this.exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void uncaughtException(Thread t, Throwable e) {

        // save crash report to a file
        CrashUtil.saveCrashReport(e);

        // pass the exception to the standard exception handler so that the app crashes as expected
        this.exceptionHandler.uncaughtException(t, e);
    }
}
