package com.obtalia.refnet;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test runs the app in a fresh harness, against the schedule stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected AppHarness h;

    /** The stand-in's item length; the API's is 30 minutes. */
    protected int itemSeconds() {
        // 1800 s matches the API's 30 minutes; subclasses shorten it, e.g. to 2.
        return 1800;
    }

    @Before
    public void startHarness() throws Exception {
        // A new harness per test; closeHarness undoes what it set up.
        h = new AppHarness(itemSeconds());
    }

    @After
    public void closeHarness() throws Exception {
        h.close();
    }
}
