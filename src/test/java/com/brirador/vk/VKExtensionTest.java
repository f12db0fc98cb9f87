/*
 * Robolectric tests for com.brirador.vk.VKExtension, run through an AirHost: login, logout, single
 * and batched API calls, the share dialog in DialogActivity, purchase saving and the startup
 * report. Login is faked by answering the activity that the extension starts for result with a
 * hand-built intent. Every test starts from a logged-out VKSdk and a payments sender set to
 * not-a-VK-user, with AirLinker's static context cleared, so no session or context carries over
 * between tests.
 */
package com.brirador.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.brirador.vk.dialogs.DialogActivity;
import com.vk.sdk.VKSdk;
import com.vk.sdk.payments.VKPaymentsServerSender;

import host.AirHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VKExtensionTest {

    private AirHost host;

    @Before
    public void start() throws Exception {
        // AirLinker keeps the first context it meets; each test's host starts it afresh.
        AirLinker.CONTEXT = null;
        VKSdk.logout();
        VKPaymentsServerSender.setNotVkUser(true);
        // The host is created only after the resets, so it meets a cleared AirLinker and a
        // logged-out SDK.
        host = new AirHost("com.brirador.vk.VKExtension");
    }

    @After
    public void stop() {
        host.dispose();
        // Also logs out after dispose, so a session made in this test is gone even before the next
        // setup.
        VKSdk.logout();
    }

    /** Asks for a login and answers it as the VK login activity would. */
    private void authorize(int resultCode, String token) throws Exception {
        host.call("command", "authorize", new Object[] {"wall", "photos"}, false, false);
        ShadowActivity activity = shadowOf(host.activity);
        // peek leaves the started intent in the queue. A null answer with RESULT_CANCELED models a
        // login closed without data; user_id 42 is never read by the assertions.
        Intent login = activity.peekNextStartedActivityForResult().intent;
        Intent answer = token == null ? null : new Intent().putExtra("access_token", token).putExtra("user_id", "42");
        activity.receiveResult(login, resultCode, answer);
    }

    private JSONObject response(String code) throws Exception {
        // Parses the event's JSON text and returns its response object; this throws when response
        // is a plain string, as in success events.
        return new JSONObject(host.awaitEvent(code)).getJSONObject("response");
    }

    @Test
    public void initializeSendsTheFingerprintsAndTheStoreState() throws Exception {
        PackageInfo info = shadowOf(host.activity.getPackageManager())
                .getInternalMutablePackageInfo(host.activity.getPackageName());
        // Gives the app one fixed signature, so the asserted fingerprints string depends only on
        // it.
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2})};
        host.call("command", "initialize", "5555");
        assertEquals("{\"response\":\"[0CA623E2855F2C75C842AD302FE820E41B4D197D]\"}", host.awaitEvent("fingerprints"));
        // Without store data the startup report answers "false".
        assertEquals("{\"response\":\"false\"}", host.awaitEvent("getUserCameFromVKStore"));
    }

    @Test
    public void authorizeKeepsTheTokenOfASuccessfulLogin() throws Exception {
        authorize(Activity.RESULT_OK, "token-1");
        assertEquals("{\"response\":\"success\"}", host.awaitEvent("authorize"));
        assertTrue(host.call("isLoggedIn").getAsBool());
        // The token from the answer intent must be the one AirLinker keeps.
        assertEquals("token-1", AirLinker.TOKEN.accessToken);
    }

    @Test
    public void aCanceledLoginIsAnAuthorizeError() throws Exception {
        authorize(Activity.RESULT_CANCELED, null);
        // A cancel is reported as an error field, not a response, and leaves isLoggedIn false.
        assertTrue(new JSONObject(host.awaitEvent("authorize")).has("error"));
        assertFalse(host.call("isLoggedIn").getAsBool());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        authorize(Activity.RESULT_OK, "token-1");
        host.call("command", "logout");
        assertEquals("{\"response\":\"success\"}", host.awaitEvent("logout"));
        assertFalse(host.call("isLoggedIn").getAsBool());
    }

    @Test
    public void apiAnswersUnderTheMethodsName() throws Exception {
        authorize(Activity.RESULT_OK, "token-1");
        // Params alternate name and value: user_ids 1, fields photo. The answer comes as an event
        // named after the method, and its response carries the method and those params.
        host.call("command", "api", "users.get", new Object[] {"user_ids", "1", "fields", "photo"});
        JSONObject response = response("users.get");
        assertEquals("users.get", response.getString("method"));
        assertEquals("1", response.getJSONObject("params").getString("user_ids"));
        assertEquals("photo", response.getJSONObject("params").getString("fields"));
    }

    @Test
    public void aRequestWhileLoggedOutIsAnError() throws Exception {
        host.call("command", "api", "users.get", new Object[] {"user_ids", "1"});
        // Without a login the same call answers under its method name, but with an error.
        assertTrue(new JSONObject(host.awaitEvent("users.get")).has("error"));
    }

    @Test
    public void batchCallsAnswersEachRequestUnderItsMethod() throws Exception {
        authorize(Activity.RESULT_OK, "token-1");
        host.call("command", "batchCalls", "[{\"method\":\"users.get\",\"params\":{\"user_ids\":\"1\"}},"
                + "{\"method\":\"friends.get\",\"params\":{\"count\":5}}]");
        assertEquals("1", response("users.get").getJSONObject("params").getString("user_ids"));
        assertEquals(5, response("friends.get").getJSONObject("params").getInt("count"));
        // No batchError level when every entry parses.
        assertTrue(host.levels("batchError").isEmpty());
    }

    @Test
    public void aBatchEntryWhoseParamsDontParseIsABatchError() throws Exception {
        authorize(Activity.RESULT_OK, "token-1");
        host.call("command", "batchCalls", "[{\"method\":\"users.get\",\"params\":{\"user_ids\":\"1\"}},"
                + "{\"method\":\"friends.get\",\"params\":\"not json\"}]");
        // One error for the entry; the batch is sent with the other requests.
        List<String> errors = host.levels("batchError");
        assertEquals(1, errors.size());
        // Checks only a fragment of the parser's message for the bad params.
        assertTrue(errors.get(0).contains("Unexpected character"));
        assertEquals("1", response("users.get").getJSONObject("params").getString("user_ids"));
    }

    /** Starts DialogActivity from the intent the extension asked for. */
    private ActivityController<DialogActivity> share() throws Exception {
        // Photo id 123_456 must reach the intent as photo123_456, under request code 1; setup then
        // runs DialogActivity up to resumed from that intent.
        host.call("command", "share", "123_456", "hello", "site", "https://example.org/");
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals("photo123_456", started.intent.getStringExtra("photo"));
        return Robolectric.buildActivity(DialogActivity.class, started.intent).setup();
    }

    @Test
    public void shareShowsTheDialogAndReportsTheShare() throws Exception {
        authorize(Activity.RESULT_OK, "token-1");
        ActivityController<DialogActivity> dialogActivity = share();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("hello"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle runs queued work so the share event and the activity's finish happen before the
        // asserts.
        host.idle();
        assertEquals("{\"response\":\"success\"}", host.awaitEvent("share"));
        assertTrue(dialogActivity.get().isFinishing());
    }

    @Test
    public void aShareWithoutAPhotoShowsOnlyTheText() throws Exception {
        // Built directly, without share, to show that a text-only intent gives a dialog whose
        // message is just the text.
        Intent textOnly = new Intent(host.activity, DialogActivity.class).putExtra("text", "hello");
        Robolectric.buildActivity(DialogActivity.class, textOnly).setup();
        assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aCanceledOrFailedShareIsAFail() throws Exception {
        // Not logged in: the first share is canceled with the negative button; both attempts must
        // report fail, in order.
        share();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();
        share();
        // Logged out, the post itself fails.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(Arrays.asList("{\"response\":\"fail\"}", "{\"response\":\"fail\"}"), host.levels("share"));
    }

    @Test
    public void consumePurchaseToVkSavesAVkUsersTransaction() throws Exception {
        // While the user is not a VK user, the call still answers success but saves no
        // transaction.
        host.call("command", "consumePurchaseToVk", "receipt-1", 2, 1990000.0, "RUB");
        assertEquals("{\"response\":\"success\"}", host.awaitEvent("consumePurchaseToVk"));
        assertTrue(VKPaymentsServerSender.getInstance(host.activity).getTransactions().isEmpty());

        host.events.clear();
        VKPaymentsServerSender.setNotVkUser(false);
        // Once the user is a VK user, the last saved transaction holds receipt-2, quantity 2, RUB,
        // and price_value 1.99 for the 1990000.0 passed.
        host.call("command", "consumePurchaseToVk", "receipt-2", 2, 1990000.0, "RUB");
        assertEquals("{\"response\":\"success\"}", host.awaitEvent("consumePurchaseToVk"));
        List<String> saved = VKPaymentsServerSender.getInstance(host.activity).getTransactions();
        JSONObject receipt = new JSONObject(saved.get(saved.size() - 1));
        assertEquals("receipt-2", receipt.getString("receipt_data"));
        assertEquals(1.99, receipt.getDouble("price_value"), 1e-9);
        assertEquals(2, receipt.getInt("quantity"));
        assertEquals("RUB", receipt.getString("currency"));
    }

    @Test
    public void getUserCameFromVKStoreAnswersUnpaid() throws Exception {
        host.call("command", "getUserCameFromVKStore");
        // Asked directly, after startup, the answer stays "false".
        assertEquals("{\"response\":\"false\"}", host.awaitEvent("getUserCameFromVKStore"));
    }

    @Test
    public void isSupportedIsTrue() throws Exception {
        // isSupported must answer true.
        assertTrue(host.call("isSupported").getAsBool());
    }
}
