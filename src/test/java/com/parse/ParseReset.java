package com.parse;

/**
 * Test helper: Parse's static state outlives one test in a Robolectric sandbox, so each test starts
 * the app on a fresh SDK.
 */
public class ParseReset {
    public static void reset() {
        if (Parse.isLocalDatastoreEnabled()) Parse.disableLocalDatastore();
        if (Parse.isInitialized()) Parse.destroy();
    }
}
