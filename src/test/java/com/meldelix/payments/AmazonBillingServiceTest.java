/*
 * Drives the billing bridge against the in-memory PurchasingService. Each test fills the
 * catalogue, launches the activity, and binds a service whose callbacks go to the "IAPManager"
 * game object. unityReceived runs the main looper so the store's posted answers arrive, then
 * parses the JSON of every "Unity" log line addressed to one callback. Purchases stay unpaid
 * unless paidPurchase turns paying on, and the @After method turns it off again.
 */
package com.meldelix.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AmazonBillingServiceTest {
    private AmazonBillingService billing;

    @Before
    public void setUp() {
        // addProduct puts by sku, so repeating it in every test replaces the same two entries.
        PurchasingService.addProduct(new Product("gems_100", ProductType.CONSUMABLE, "100 Gems", "A pile of gems", "$0.99", "https://example.com/gems.png"));
        PurchasingService.addProduct(new Product("no_ads", ProductType.ENTITLED, "No Ads", "Removes ads", "$2.99", "https://example.com/no_ads.png"));
        // Sets UnityPlayer.currentActivity before the billing service is created and bound.
        Robolectric.setupActivity(MeldelixUnityActivity.class);
        billing = new AmazonBillingService("IAPManager");
        assertTrue(billing.bindService());
    }

    @After
    public void unpaid() {
        // paid is static in the store and would otherwise carry over into the next test.
        PurchasingService.setPaid(false);
    }

    /** What the game's C# received on the callback, the store's answers delivered first. */
    static List<JSONObject> unityReceived(String callback) {
        // Without idling, the answers posted to the main thread would not yet have reached the
        // listener or Unity.
        shadowOf(Looper.getMainLooper()).idle();
        String prefix = "IAPManager." + callback + ": ";
        return ShadowLog.getLogsForTag("Unity").stream()
                .filter(log -> log.msg.startsWith(prefix))
                .map(log -> {
                    try {
                        return new JSONObject(log.msg.substring(prefix.length()));
                    } catch (Exception e) {
                        // JSONException is checked and cannot leave the lambda, so it fails the
                        // test as an AssertionError.
                        throw new AssertionError(e);
                    }
                })
                .collect(Collectors.toList());
    }

    private JSONObject paidPurchase() throws Exception {
        PurchasingService.setPaid(true);
        billing.purchase("{\"product_id\":\"gems_100\"}");
        List<JSONObject> received = unityReceived("OnIAPPurchaseCallback");
        // Takes the last one, since the list holds every purchase callback logged so far.
        return received.get(received.size() - 1);
    }

    private List<String> purchasedReceiptIds() throws Exception {
        // Clearing first leaves only the answers to this getPurchases call.
        ShadowLog.clear();
        billing.getPurchases("{\"reset\":true}");
        // optString gives "" where a message has no receipt_id, so error messages do not break the
        // list.
        return unityReceived("OnIAPPurchaseCallback").stream().map(json -> json.optString("receipt_id")).collect(Collectors.toList());
    }

    @Test
    public void bindServiceReportsSandboxMode() throws Exception {
        // The store reports IS_SANDBOX_MODE, which is true.
        assertTrue(unityReceived("OnIAPInitializationCallback").get(0).getBoolean("sandbox_mode"));
    }

    @Test
    public void getItemSkusReportsTheKnownProducts() throws Exception {
        billing.getItemSkus("[\"gems_100\",\"no_ads\",\"unknown\"]");

        JSONObject result = unityReceived("OnIAPGetProductsCallback").get(0);
        assertTrue(result.getBoolean("status"));
        JSONArray products = result.getJSONArray("products");
        // Of the three skus asked for, "unknown" is not in the catalogue, which leaves 2.
        assertEquals(2, products.length());
        // The products come from a HashMap, whose order is not fixed, so each one is matched by
        // id.
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (product.getString("product_id").equals("gems_100")) {
                assertEquals("100 Gems", product.getString("title"));
                assertEquals("A pile of gems", product.getString("description"));
                assertEquals("$0.99", product.getString("price"));
                assertEquals("https://example.com/gems.png", product.getString("sm_icon_url"));
                assertEquals("CONSUMABLE", product.getString("product_type"));
            } else {
                assertEquals("no_ads", product.getString("product_id"));
            }
        }
    }

    @Test
    public void purchaseUnpaidReportsTheStatus() throws Exception {
        billing.purchase("{\"product_id\":\"gems_100\"}");

        JSONObject result = unityReceived("OnIAPPurchaseCallback").get(0);
        assertFalse(result.getBoolean("status"));
        assertTrue(result.getString("error").contains("FAILED"));
    }

    @Test
    public void paidPurchaseReportsTheReceipt() throws Exception {
        JSONObject receipt = paidPurchase();

        assertTrue(receipt.getBoolean("status"));
        assertEquals("gems_100", receipt.getString("product_id"));
        assertEquals("CONSUMABLE", receipt.getString("product_type"));
        // The date is expected as four-digit year, month, day, "T", hours, minutes and seconds,
        // then "Z", with no fractional seconds.
        assertTrue(receipt.getString("purchase_date").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        assertFalse(receipt.getString("receipt_id").isEmpty());
        assertFalse(receipt.getString("request_id").isEmpty());
        assertFalse(receipt.getString("user_id").isEmpty());
        assertTrue(receipt.has("market_place"));
    }

    @Test
    public void getPurchasesRestoresReceiptsUntilConsumed() throws Exception {
        String receiptId = paidPurchase().getString("receipt_id");
        // Receipts stay in the store's static map across tests, so presence is checked with
        // contains rather than equality.
        assertTrue(purchasedReceiptIds().contains(receiptId));

        // FULFILLED makes the store drop the receipt, so the next restore no longer returns it.
        billing.consume("{\"receipt_id\":\"" + receiptId + "\",\"fulfillment_result\":\"FULFILLED\"}");
        assertFalse(purchasedReceiptIds().contains(receiptId));
    }

    @Test
    public void badPayloadsReportErrors() throws Exception {
        billing.getItemSkus("{\"not\":\"an array\"}");
        assertFalse(unityReceived("OnIAPGetProductsCallback").get(0).getBoolean("status"));

        // "{}" has no product_id and "not json" does not parse; both errors go to the purchase
        // callback.
        billing.purchase("{}");
        billing.getPurchases("not json");
        List<JSONObject> purchaseErrors = unityReceived("OnIAPPurchaseCallback");
        assertEquals(2, purchaseErrors.size());
        assertFalse(purchaseErrors.get(0).getBoolean("status"));
        assertFalse(purchaseErrors.get(1).getBoolean("status"));

        ShadowLog.clear();
        billing.consume("not json");
        // A failed consume is expected to send no callback and only to log one line under "Unity".
        assertTrue(unityReceived("OnIAPPurchaseCallback").isEmpty());
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
    }
}
