/*
 * Drives SubmitActivity, the registration form, against the local server. The form covers a
 * three-level location picker, a shop type dialog, contact fields and a confirmation that saves a
 * registration keyed by the IMEI. It also covers a login dialog that offers a shop list for the
 * second shop type. host must run before the activity is built, which setUp does. click keeps taps
 * apart by more than the screen's 500 ms guard and then runs the main looper so the dialogs open.
 * dialog() always returns the newest dialog, so the helpers read each dialog right after the tap
 * that opened it.
 */
package com.vivo.demovideo.store.activity;

import static com.vivo.demovideo.store.StandInHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.vivo.demovideo.store.R;
import com.vivo.demovideo.store.StandInHost;
import com.vivo.demovideo.store.util.StatsReporter;
import com.vivo.demovideo.store.widget.TextButtonView;
import com.vivo.security.SecurityInit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;


import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SubmitActivityTest {
    /**
     * The registration the server saves is looked up under this IMEI, so it must match the one
     * host sets on the phone.
     */
    static final String IMEI = "861234567890123";

    /** The host's part for the report screens: stand-ins up, a phone with an IMEI, security SDK ready. */
    static void host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInHost.start();
        // Resetting the server on each call keeps registrations and request logs from one test out
        // of the next.
        StandInServer.reset();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei(0, IMEI);
        // as the application does once the permission dialog was accepted
        SecurityInit.initialize(app);
    }

    /** A tap on a screen that drops taps within 500 ms of the last one. */
    static void click(View v) throws InterruptedException {
        // 510 ms of wall clock clears the 500 ms guard. The idle afterwards runs the main-thread
        // work the tap posted, such as showing a dialog.
        Thread.sleep(510);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the first place at each level of the location picker. */
    static void pickFirstPlace(View address) throws Exception {
        // The picker keeps one ListView for all three levels and refills it from the server after
        // each choice. The first test expects the address field to hold the three chosen names
        // joined without separators.
        click(address);
        ListView list = dialog().findViewById(R.id.location_list);
        for (int level = 0; level < 3; level++) {
            // Each level's items come from a server reply, so the list is polled before every tap.
            waitFor(() -> list.getAdapter().getCount() > 0);
            list.performItemClick(null, 0, 0);
        }
    }

    /**
     * Starts a new pick whose city list the server drops after the wait notice: the picker's own
     * spinner goes, and the address field stays empty.
     */
    static void droppedCityList(int scene, EditText address, TextButtonView submit) throws Exception {
        click(address);
        AlertDialog picker = dialog();
        ListView list = picker.findViewById(R.id.location_list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Tapping the province tab goes back to the first level, so the next item click asks the
        // server for a city list.
        picker.findViewById(R.id.text_province).performClick();
        View spinner = picker.findViewById(R.id.loading_layout);
        // The proxy port is read from the https.proxyPort property and restored in the finally
        // block, so later requests reach the server again.
        int port = Integer.getInteger("https.proxyPort");
        // Port 0 picks a free port. This socket accepts the picker's request and never answers it,
        // and the 20 s accept timeout turns a missing request into a failure instead of a hang.
        try (ServerSocket held = new ServerSocket(0)) {
            held.setSoTimeout(20000);
            StandInHost.pointAt(held.getLocalPort());
            list.performItemClick(null, 0, 0);
            // While the connection is held open, a second of looper time passes and the picker's
            // spinner must be visible. Leaving the try closes the connection, which drops the
            // request.
            try (Socket connection = held.accept()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                assertEquals(View.VISIBLE, spinner.getVisibility());
            }
        } finally {
            StandInHost.pointAt(port);
        }
        // The spinner is only checked once RequestHelper reports the caller's scene as finished,
        // which happens after the dropped request fails.
        waitFor(() -> RequestHelper.isFinished(scene));
        assertEquals(View.GONE, spinner.getVisibility());
        picker.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // An address chosen by an earlier complete pick must be cleared when a new pick is started
        // and then dropped, and submit must become unclickable.
        assertEquals("", address.getText().toString());
        assertFalse(submit.getViewClickable());
    }

    private ActivityController<SubmitActivity> controller;
    private SubmitActivity activity;

    @Before
    public void setUp() throws Exception {
        host();
        controller = Robolectric.buildActivity(SubmitActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private EditText edit(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void newPhoneRegisteredThroughPickerTypeOneAndConfirm() throws Exception {
        TextButtonView submit = activity.findViewById(R.id.button_submit);
        pickFirstPlace(edit(R.id.edit_address));
        assertEquals("北京市北京市朝阳区", edit(R.id.edit_address).getText().toString());

        click(edit(R.id.edit_shop_type));
        dialog().findViewById(R.id.shop_type_1).performClick();
        edit(R.id.edit_shop_name).setText("朝阳综合店");
        edit(R.id.edit_contact).setText("张三");
        // Ten digits keep submit disabled. The next input shows dashes and spaces being stripped,
        // leaving eleven digits that enable it.
        edit(R.id.edit_phone).setText("1380013800");
        assertFalse(submit.getViewClickable());
        edit(R.id.edit_phone).setText("138-0013 8000");
        assertEquals("13800138000", edit(R.id.edit_phone).getText().toString());
        assertTrue(submit.getViewClickable());

        click(submit);
        // The save is sent only from the confirmation dialog's positive button, and the server's
        // record is then checked field by field.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> StandInServer.registrations.containsKey(IMEI));
        JSONObject saved = StandInServer.registrations.get(IMEI);
        assertEquals("朝阳区", saved.getString("zone"));
        assertEquals(1, saved.getInt("storeType"));
        assertEquals("朝阳综合店", saved.getString("store"));
        assertEquals("13800138000", saved.getString("phone"));
        // DetailActivity is started only after the server's reply, so the check polls.
        waitFor(() -> {
            android.content.Intent next = shadowOf(activity).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(DetailActivity.class.getName());
        });
    }

    @Test
    public void placePickStartedAgainAndDroppedLeavesNoAddress() throws Exception {
        pickFirstPlace(edit(R.id.edit_address));
        // The first pick fills the address so the dropped second pick can show it being cleared;
        // 2000 is the scene passed on to RequestHelper.isFinished.
        droppedCityList(2000, edit(R.id.edit_address), activity.findViewById(R.id.button_submit));
    }

    @Test
    public void vrsLoginWrongPasswordKeepsDialogThenShopChosen() throws Exception {
        click(edit(R.id.edit_shop_type));
        dialog().findViewById(R.id.shop_type_2).performClick();
        click(edit(R.id.edit_shop_name));
        AlertDialog login = dialog();
        EditText user = login.findViewById(R.id.edit_username);
        EditText password = login.findViewById(R.id.edit_password);
        user.setText("shop01");
        password.setText("wrong");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String userError = activity.getString(R.string.toast_user_error);
        waitFor(() -> userError.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(user.isShown());

        password.setText("vrs123");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Comparing by identity waits for a different dialog, the shop list, to become the latest.
        waitFor(() -> dialog() != login);
        assertFalse(user.isShown());
        View second = ((android.view.ViewGroup) dialog().findViewById(R.id.layout_shop_select)).getChildAt(1);
        second.performClick();
        assertEquals("福田体验店", edit(R.id.edit_shop_name).getText().toString());
        assertEquals("D1002", StatsReporter.getInstance().getShopId());
    }
}
