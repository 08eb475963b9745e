/*
 * Tests ChangeActivity, which is filled from a phoneDetailJson extra and saves into
 * StandInServer's registrations. One test edits the contact of a record the server already holds
 * and checks what the server then keeps. The other runs SubmitActivityTest's shared place-picking
 * check against this screen's address field and submit button.
 */
package com.vivo.demovideo.store.activity;

import static com.vivo.demovideo.store.activity.SubmitActivityTest.IMEI;
import static com.vivo.demovideo.store.activity.SubmitActivityTest.click;
import static com.vivo.demovideo.store.StandInHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.vivo.demovideo.store.R;
import com.vivo.demovideo.store.widget.TextButtonView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChangeActivityTest {

    @Test
    public void contactOfRegisteredPhoneChanged() throws Exception {
        SubmitActivityTest.host();
        JSONObject registered = new JSONObject().put("imei", IMEI).put("province", "广东省").put("city", "深圳市")
                .put("zone", "南山区").put("storeType", 1).put("store", "南山综合店").put("username", "张三")
                .put("phone", "13800138000").put("clientStatus", 1).put("useage", 1);
        // The server already holds this record under the IMEI, so the submit updates an existing
        // entry rather than adding one.
        StandInServer.registrations.put(IMEI, registered);
        // as DetailActivity opens it with the detail it loaded
        Intent intent = new Intent().putExtra("phoneDetailJson", registered.toString());
        ChangeActivity activity = Robolectric.buildActivity(ChangeActivity.class, intent).setup().get();
        TextButtonView submit = activity.findViewById(R.id.button_submit);
        // Province, city and zone from the detail are joined with no separator into the address
        // field.
        assertEquals("广东省深圳市南山区", ((EditText) activity.findViewById(R.id.edit_address)).getText().toString());

        ((EditText) activity.findViewById(R.id.edit_contact)).setText("李四");
        // Changing the contact alone is enough to make submit clickable.
        assertTrue(submit.getViewClickable());
        click(submit);
        // waitFor keeps running the main looper until the screen finishes, which happens once the
        // submit has gone through.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject saved = StandInServer.registrations.get(IMEI);
        // Only the contact changed, so store and status keep the values the server already held.
        assertEquals("李四", saved.getString("username"));
        assertEquals("南山综合店", saved.getString("store"));
        assertEquals(1, saved.getInt("clientStatus"));
    }

    @Test
    public void placePickStartedAgainAndDroppedLeavesNoAddress() throws Exception {
        SubmitActivityTest.host();
        // Unlike the detail in the first test, this one carries no imei, clientStatus or useage.
        Intent intent = new Intent().putExtra("phoneDetailJson", new JSONObject().put("province", "广东省")
                .put("city", "深圳市").put("zone", "南山区").put("storeType", 1).put("store", "南山综合店")
                .put("username", "张三").put("phone", "13800138000").toString());
        ChangeActivity activity = Robolectric.buildActivity(ChangeActivity.class, intent).setup().get();
        SubmitActivityTest.droppedCityList(6000, activity.findViewById(R.id.edit_address),
                activity.findViewById(R.id.button_submit));
    }
}
