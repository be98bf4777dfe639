/*
 * Checks MainActivity's start-up: the four tab titles and the jump to LoginActivity when no one is
 * logged in, the new-version dialog driven by a tammo_config row, and a second start within one
 * process.
 */
package com.garlanix.tammo;

import android.support.design.widget.TabLayout;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startWithoutLoginShowsTheFourTabsAndOpensLogin() {
        MainActivity main = startMain();

        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals(main.getString(R.string.fragment_mmo), tabs.getTabAt(0).getText().toString());
        assertEquals(main.getString(R.string.fragment_event), tabs.getTabAt(1).getText().toString());
        assertEquals(main.getString(R.string.fragment_payment), tabs.getTabAt(2).getText().toString());
        assertEquals(main.getString(R.string.fragment_profiles), tabs.getTabAt(3).getText().toString());
        assertNotNull(startNext(main, LoginActivity.class));
    }

    @Test
    public void newerVersionOnTheServerShowsTheDialog() throws Exception {
        // The config row is deleted in finally so its version cannot reach other tests.
        String config = create("tammo_config", "version", "9.5", "maintenance", false);
        try {
            startMain();
            waitForDialog(R.string.new_version);
        } finally {
            delete("tammo_config", config);
        }
    }

    @Test
    public void theAppOpenedAgainInOneProcessStarts() {
        // Finishing and then starting again in the same process must still build the pager.
        startMain().finish();
        assertNotNull(startMain().findViewById(R.id.pager));
    }
}
