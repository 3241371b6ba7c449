/*
 * Robolectric tests drive the billing bridge singleton through init, startPay and payend, as the
 * native game would, while the test plays the store by answering each purchase screen the bridge
 * opens. IabHelper keeps the store's owned purchases in a static list that outlives any bridge. So
 * restartBridge drops only the bridge and its static lists, standing for a new run of the game,
 * while the store keeps what was bought. Setup, inventory and consume answers are posted to the
 * main looper and arrive only when idle() runs it. Results the game would receive are read back,
 * in order, from the GameSdkJniCallback log tag.
 */
package com.almetia.qmzg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.googlesdk.iab.util.IabHelper;
import com.googlesdk.iab.util.Purchase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Billing, driven as the native game drives it, with the test playing the store. */
@RunWith(RobolectricTestRunner.class)
public class GoogleIInAppBillingUtilsTest {
    /**
     * Rebuilt by startApp for each test; destroy() runs AppActivity.onDestroy, which shuts the
     * bridge down.
     */
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void startApp() throws Exception {
        // Reset before the activity is built, so no bridge, inventory or owned purchase from an
        // earlier test leaks in.
        restartBridge();
        store().clear();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void startedAppHandsTheStoreAnswerAndItsEndToTheBridge() throws Exception {
        billing().init(activity, 1, 1);
        idle();
        // receiveResult reaches AppActivity.onActivityResult; a cancel with no data must come back
        // to the game as ret 1.
        shadowOf(activity).receiveResult(startPay(3, 1, 1), Activity.RESULT_CANCELED, null);
        assertEquals(List.of("{\"ret\":1,\"reason\":\"Error purchasing\"}"), results());
        controller.destroy();
        assertNull(billing().mHelper);
    }

    @Test
    public void setUpReportsTheFirstOwnedPurchaseOfTheZoneUser() throws Exception {
        // The store then owns A (zone 1), B (zone 2) and P (zone 3), and a fresh bridge starts
        // with no results logged.
        earlierRunBought();
        billing().init(activity, 1, 1);
        // Nothing is reported yet, because setup and the inventory query answer only through the
        // looper.
        assertEquals(List.of(), results());
        idle();
        assertEquals(1, results().size());
        assertPaid(results().get(0), "3", "A");
        // Besides A, P (bought under zone 3 with index 21) is expected in the list.
        assertEquals(List.of("A", "P"), orderIds(GoogleIInAppBillingUtils.curInventory_list));
    }

    @Test
    public void switchingZoneUserReportsItsFirstOwnedPurchase() throws Exception {
        earlierRunBought();
        billing().init(activity, 1, 1);
        idle();
        // Cleared so that only reports caused by the second init are counted.
        ShadowLog.clear();
        billing().init(activity, 2, 2);
        // Checked without running the looper, so the second init must report at once from
        // inventory already fetched during the first setup.
        assertEquals(1, results().size());
        assertPaid(results().get(0), "4", "B");
        assertEquals(List.of("B", "P"), orderIds(GoogleIInAppBillingUtils.curInventory_list));
    }

    @Test
    public void buyingReportsThePaidPurchase() throws Exception {
        billing().init(activity, 5, 6);
        idle();
        Intent purchaseScreen = startPay(3, 5, 6);
        // Index 3 must map to this sku.
        assertEquals("com.shengqu.ddmh.0.99", purchaseScreen.getStringExtra("sku"));
        // The payload is zoneId_userId, so zone 5 and user 6 give "5_6".
        assertEquals("5_6", purchaseScreen.getStringExtra("developerPayload"));
        // Nothing is reported while the purchase screen is still unanswered.
        assertEquals(List.of(), results());
        pay(purchaseScreen, "A");
        assertEquals(1, results().size());
        assertPaid(results().get(0), "3", "A");
        // The paid purchase stays owned by the store until payend consumes it.
        assertEquals(List.of("A"), orderIds(store()));
    }

    @Test
    public void payendConsumesThePaidPurchase() throws Exception {
        billing().init(activity, 5, 6);
        idle();
        pay(startPay(3, 5, 6), "A");
        billing().payend();
        idle();
        // Still one result, the paid report, so a successful consume adds nothing for the game.
        assertEquals(1, results().size());
        assertEquals(List.of(), store());
        assertEquals(List.of(), GoogleIInAppBillingUtils.inventory_list);
        assertEquals(List.of(), GoogleIInAppBillingUtils.curInventory_list);
    }

    @Test
    public void shutDownBeforeSetUpFinishesLeavesBillingFailed() throws Exception {
        billing().init(activity, 1, 1);
        controller.destroy();
        // The posted setup success now runs after shutdown and must not bring billing back.
        idle();
        assertNull(billing().mHelper);
        billing().startPay("{\"index\":3,\"zoneId\":1,\"userId\":1}");
        assertEquals(List.of("{\"ret\":1,\"reason\":\"service error\"}"), results());
    }

    @Test
    public void startPayRefusals() throws Exception {
        billing().init(activity, 1, 1);
        idle();
        // A request without an index must be refused before any purchase screen opens.
        billing().startPay("{\"zoneId\":1,\"userId\":1}");
        pay(startPay(3, 1, 1), "A");
        // Index 3 again, while A is still unconsumed.
        billing().startPay("{\"index\":3,\"zoneId\":1,\"userId\":1}");
        // This screen is left unanswered, so the helper still flags an operation in progress when
        // index 5 is tried.
        startPay(4, 1, 1);
        billing().startPay("{\"index\":5,\"zoneId\":1,\"userId\":1}");
        List<String> results = results();
        assertEquals(4, results.size());
        assertEquals("{\"ret\":1,\"reason\":\"productId unavailable\"}", results.get(0));
        assertPaid(results.get(1), "3", "A");
        assertEquals("{\"ret\":1,\"reason\":\"already have order\"}", results.get(2));
        assertEquals("{\"ret\":1,\"reason\":\"error\"}", results.get(3));
    }

    @Test
    public void consumeOfAPurchaseTheStoreNoLongerOwnsFails() throws Exception {
        billing().init(activity, 1, 1);
        idle();
        pay(startPay(3, 1, 1), "A");
        // The store forgets A, so consumeAsync finds no matching token and answers ITEM_NOT_OWNED.
        store().clear();
        billing().payend();
        idle();
        // The failed consume must be the last report, with ret 1 and an empty reason.
        assertEquals("{\"ret\":1,\"reason\":\"\"}", results().get(results().size() - 1));
    }

    @Test
    public void payendConsumesTheZoneUsersPendingPurchasesInTurn() throws Exception {
        earlierRunBought();
        billing().init(activity, 2, 2);
        idle();
        billing().payend();
        idle();
        assertEquals(1, results().size());
        assertPaid(results().get(0), "4", "B");
        // Only A, which belongs to zone 1, must stay owned after zone 2's payend.
        assertEquals(List.of("A"), orderIds(store()));
    }

    /** An earlier run of the game bought these and never consumed them. */
    private void earlierRunBought() throws Exception {
        billing().init(activity, 1, 1);
        idle();
        pay(startPay(3, 1, 1), "A");
        pay(startPay(4, 2, 2), "B");
        pay(startPay(21, 3, 3), "P");
        // Keeps the store's purchases but starts a new bridge with empty lists.
        restartBridge();
        // Drops the paid reports from this earlier run.
        ShadowLog.clear();
    }

    /** The bridge is a singleton for the process: a new one stands for a new run of the game. */
    private static void restartBridge() throws Exception {
        Field instance = GoogleIInAppBillingUtils.class.getDeclaredField("googleIInAppBillingUtils");
        instance.setAccessible(true);
        // Setting the singleton field to null makes the next getInstance build a new bridge.
        instance.set(null, null);
        // These lists are static, so clearing the instance alone would leave them filled.
        GoogleIInAppBillingUtils.inventory_list.clear();
        GoogleIInAppBillingUtils.curInventory_list.clear();
    }

    @SuppressWarnings("unchecked")
    private static List<Purchase> store() throws Exception {
        Field owned = IabHelper.class.getDeclaredField("ownedPurchases");
        owned.setAccessible(true);
        // Returns the store's own list, so clearing it empties the store itself.
        return (List<Purchase>) owned.get(null);
    }

    private static GoogleIInAppBillingUtils billing() {
        return GoogleIInAppBillingUtils.getInstance();
    }

    private static void idle() {
        // Runs everything posted to the main looper so far, including runOnGLThread runnables.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the native game has received. */
    private static List<String> results() {
        List<String> results = new ArrayList<>();
        // Messages are kept in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameSdkJniCallback")) results.add(item.msg);
        return results;
    }

    private static List<String> orderIds(List<Purchase> purchases) {
        List<String> orderIds = new ArrayList<>();
        for (Purchase purchase : purchases) orderIds.add(purchase.getOrderId());
        return orderIds;
    }

    /** Starts a purchase as the game does; gives the store's purchase screen that opened. */
    private Intent startPay(int index, int zoneId, int userId) {
        billing().startPay("{\"index\":" + index + ",\"zoneId\":" + zoneId + ",\"userId\":" + userId + "}");
        // Returns the recorded screen and takes it off the record; this fails when no purchase
        // screen was opened.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Plays the store: the player pays on its purchase screen. */
    private void pay(Intent purchaseScreen, String orderId) throws JSONException {
        // The sku and payload are echoed from the screen, and the token is built from the order id
        // so a later consume can match it.
        JSONObject data = new JSONObject().put("orderId", orderId)
                .put("productId", purchaseScreen.getStringExtra("sku"))
                .put("developerPayload", purchaseScreen.getStringExtra("developerPayload"))
                .put("purchaseToken", "token-" + orderId);
        shadowOf(activity).receiveResult(purchaseScreen, Activity.RESULT_OK, new Intent()
                .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, data.toString())
                .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, "signature-" + orderId));
    }

    private static void assertPaid(String result, String productId, String orderId) throws JSONException {
        JSONObject json = new JSONObject(result);
        assertEquals(0, json.getInt("ret"));
        // The result carries the store's purchase JSON as a string, so it is parsed a second time.
        assertEquals(orderId, new JSONObject(json.getString("originalJson")).getString("orderId"));
        assertEquals("signature-" + orderId, json.getString("signature"));
        // productId is the requested index as a string, for example "3", not the sku.
        assertEquals(productId, json.getString("productId"));
        assertEquals(2, json.getInt("payChannel"));
        assertEquals(3, json.getInt("payCountry"));
    }
}
