package com.parse;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import bolts.Task;

/**
 * Test helper: Parse's static state outlives one test in a Robolectric sandbox, so each test starts
 * the app on a fresh SDK.
 */
public class ParseReset {
    public static void reset() {
        if (Parse.isLocalDatastoreEnabled()) Parse.disableLocalDatastore();
        if (Parse.isInitialized()) Parse.destroy();
    }

    /** Whether a Parse request or background task is still running or waiting to run. */
    public static boolean busy() {
        return busy(ParseRequest.NETWORK_EXECUTOR) || busy(Task.BACKGROUND_EXECUTOR);
    }

    public static boolean busy(Executor pool) {
        ThreadPoolExecutor threads = (ThreadPoolExecutor) pool;
        return threads.getActiveCount() > 0 || !threads.getQueue().isEmpty();
    }
}
