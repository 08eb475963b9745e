/*
 * Runs StatsReporter's login and trajectory upload against StandInServer and collects each
 * asynchronous Result the reporter posts on the default EventBus. A failed login comes first, then
 * a successful one. Next comes a collect call whose uploaded record must carry the shop ID, user
 * name and both flags. Last, reset clears the state.
 */
package com.vivo.demovideo.store.util;

import static com.vivo.demovideo.store.StandInHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.vivo.demovideo.store.StandInHost;
import com.vivo.security.SecurityInit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StatsReporterTest {
    /**
     * Results may be posted from a background thread, so a copy-on-write list lets waitFor read it
     * while entries are added.
     */
    private final List<StatsReporter.Result> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // as the application does once the permission dialog was accepted
        SecurityInit.initialize(RuntimeEnvironment.getApplication());
        StandInHost.start();
        StandInServer.reset();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(StatsReporter.Result result) {
        results.add(result);
    }

    @Test
    public void loginThenTrajectoryCarriesShopAndRouseFlag() throws Exception {
        StatsReporter vrs = StatsReporter.getInstance();
        vrs.loginAsync("shop01", "wrong");
        waitFor(() -> results.size() == 1);
        // A wrong password yields a result of type 1 and leaves the reporter logged out.
        assertEquals(1, results.get(0).type);
        assertFalse(vrs.isLoggedIn());

        vrs.loginAsync("shop01", "vrs123");
        waitFor(() -> results.size() == 2);
        // The success result's body is JSON, and its errorMsg field holds the server's success
        // text.
        assertEquals("成功", new JSONObject(results.get(1).body).getString("errorMsg"));
        assertTrue(vrs.isLoggedIn());
        // kept encrypted, read back in clear
        assertEquals("shop01", vrs.getUsername());
        assertNotEquals("shop01", Settings.System.getString(
                RuntimeEnvironment.getApplication().getContentResolver(), "demo_app_vrs_username"));

        vrs.setShopId("D1002");
        vrs.setRouseLogo("1");
        vrs.collectAsync();
        // collectAsync uploads in the background, so the test polls until the server has recorded
        // a trajectory.
        waitFor(() -> !StandInServer.trajectories.isEmpty());
        JSONObject record = StandInServer.trajectories.get(0);
        assertEquals("D1002", record.getString("dealerId"));
        assertEquals("shop01", record.getString("usersId"));
        // loginLogo is Y because of the earlier successful login; rouseLogo is sent exactly as
        // set.
        assertEquals("Y", record.getString("loginLogo"));
        assertEquals("1", record.getString("rouseLogo"));

        // reset clears the login and the shop ID, which then reads as an empty string.
        vrs.reset();
        assertFalse(vrs.isLoggedIn());
        assertEquals("", vrs.getShopId());
    }
}
