/*
 * Bridges Unity to the Amazon in-app purchasing service. Unity calls the public methods with JSON
 * string payloads, which are parsed and forwarded as PurchasingService requests. The responses
 * arrive later on the inner listener, which serializes them to JSON and sends them to one named
 * Unity game object through UnitySendMessage. bindService has to run before the other requests,
 * because it registers that listener using the activity captured at construction. Parse errors and
 * failed requests are reported on the matching Unity callback through
 * UnityHelper.UnitySendErrorMessage. The exception is consume, which only logs its parse errors.
 */
package com.meldelix.payments;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonBillingService implements BillingService {

    private static final String LOG_TAG = "Unity";
    /**
     * This is the Unity GameObject that receives every success and error message this class sends.
     */
    private String gameObjectName;
    private PurchasingListener purchasingListener;
    /**
     * Taken from UnityPlayer.currentActivity when the object is built. It is used only as the
     * context for registering the listener.
     */
    private Context context = null;

    public AmazonBillingService(String gameObjectName) {
        super();
        this.gameObjectName = gameObjectName;
        this.context = UnityPlayer.currentActivity;
        purchasingListener = new PurchasingListenerImpl();
    }

    @Override
    public boolean bindService() {
        // Register PurchasingListener with the PurchasingService.
        PurchasingService.registerListener(this.context, purchasingListener);
        Log.d(LOG_TAG, "Amazon IS_SANDBOX_MODE=" + PurchasingService.IS_SANDBOX_MODE);
        try {
            JSONObject results = new JSONObject();
            // Unity receives {"sandbox_mode": true} or {"sandbox_mode": false} on
            // OnIAPInitializationCallback. The method returns true whatever happens here.
            results.put("sandbox_mode", PurchasingService.IS_SANDBOX_MODE);
            UnityPlayer.UnitySendMessage(gameObjectName, "OnIAPInitializationCallback", results.toString());
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "An error occurred when parsing payload", e);
            UnityHelper.UnitySendErrorMessage(gameObjectName, "OnIAPInitializationCallback", e);
        }
        return true;
    }

    @Override
    public void unbindService() {
    }

    @Override
    public void getItemSkus(String payload) {
        try {
            // The set drops duplicate ids, so the payload ["gem","gem","coin"] requests two SKUs.
            // The results come back later in onProductDataResponse.
            HashSet<String> productIdsSet = new HashSet<String>();
            JSONArray json = new JSONArray(payload);
            for(int i=0; i < json.length(); i++) {
                productIdsSet.add(json.getString(i));
            }
            PurchasingService.getProductData(productIdsSet);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "An error occurred when parsing payload. Payload=" + payload);
            UnityHelper.UnitySendErrorMessage(gameObjectName, "OnIAPGetProductsCallback", e);
        }
    }

    @Override
    public void purchase(String payload) {
        try {
            JSONObject json = new JSONObject(payload);
            // The payload must look like {"product_id": "..."}. If the key is missing, getString
            // throws, and the error is reported on OnIAPPurchaseCallback. The outcome arrives in
            // onPurchaseResponse.
            String productId = json.getString("product_id");
            PurchasingService.purchase(productId);
        }
        catch(JSONException e) {
            Log.e(LOG_TAG, "An error occurred when parsing payload. Payload=" + payload);
            UnityHelper.UnitySendErrorMessage(gameObjectName, "OnIAPPurchaseCallback", e);
        }
    }

    @Override
    public void getPurchases(String payload) {
        try {
            JSONObject json = new JSONObject(payload);
            // The reset flag is passed straight to getPurchaseUpdates. Receipts arrive in
            // onPurchaseUpdatesResponse, and parse errors share OnIAPPurchaseCallback with
            // purchases.
            boolean reset = json.getBoolean("reset");
            PurchasingService.getPurchaseUpdates(reset);
        }
        catch(JSONException e) {
            Log.e(LOG_TAG, "An error occurred when parsing payload. Payload=" + payload);
            UnityHelper.UnitySendErrorMessage(gameObjectName, "OnIAPPurchaseCallback", e);
        }
    }

    @Override
    public void consume(String payload) {
        try {
            JSONObject json = new JSONObject(payload);
            String receiptId = json.getString("receipt_id");
            // valueOf must match a FulfillmentResult constant name exactly, such as "FULFILLED".
            // Parse errors here are only logged, and Unity is not told.
            FulfillmentResult fulfillmentResult = FulfillmentResult.valueOf(json.getString("fulfillment_result"));
            PurchasingService.notifyFulfillment(receiptId, fulfillmentResult);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "An error occurred when parsing payload. payload=" + payload);
        }
    }

    @Override
    public boolean handleActivity(int requestCode, int resultCode, Intent data) {
        // This returns false for every request, so no activity result is consumed here.
        return false;
    }

    /**
     * Receives the PurchasingService callbacks and forwards their results to Unity.
     */
    public class PurchasingListenerImpl implements PurchasingListener {

        @Override
        public void onUserDataResponse(final UserDataResponse userDataResponse) {
            // User data is only logged when the request succeeds. FAILED and NOT_SUPPORTED do
            // nothing, and nothing is sent to Unity for either.
            final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    final String userId = userDataResponse.getUserData().getUserId();
                    final String marketplace = userDataResponse.getUserData().getMarketplace();
                    Log.i(LOG_TAG, "UserDataResponse with userId=" + userId + " marketplace="
                            + marketplace);
                    break;
                case FAILED:
                case NOT_SUPPORTED:
                    break;
            }
        }

        /**
         * Sends the product data to Unity.
         *
         * @param productDataResponse Results of the query of the SKU information.
         */
        @Override
        public void onProductDataResponse(ProductDataResponse productDataResponse) {
            final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    // skus that don't exist are returned here.
                    for (final String s : productDataResponse.getUnavailableSkus()) {
                        Log.v(LOG_TAG, "Unavailable SKU:" + s);
                    }
                    try {
                        JSONArray jsonProductsArray = new JSONArray();
                        Map<String, Product> products = productDataResponse.getProductData();
                        // Each product becomes one JSON object in the products array, in the map's
                        // key order.
                        for (String key : products.keySet()) {
                            Product product = products.get(key);
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("title", product.getTitle());
                            jsonObject.put("description", product.getDescription());
                            jsonObject.put("price", product.getPrice());
                            jsonObject.put("product_id", product.getSku());
                            jsonObject.put("sm_icon_url", product.getSmallIconUrl());
                            jsonObject.put("product_type", product.getProductType());
                            jsonProductsArray.put(jsonObject);
                        }
                        JSONObject results = new JSONObject();
                        results.put("status", true);
                        results.put("products", jsonProductsArray);
                        UnityPlayer.UnitySendMessage(gameObjectName, "OnIAPGetProductsCallback", results.toString());
                    }
                    catch (JSONException e) {
                        // A serialization failure sends the numeric code 10002 instead of an
                        // exception; processReceipt uses the same code.
                        UnityHelper.UnitySendErrorMessage(gameObjectName, "OnIAPGetProductsCallback", 10002);
                    }
                    break;
                case FAILED:
                // Any status other than SUCCESSFUL lands here, including NOT_SUPPORTED, and the
                // status name goes into the error message.
                default:
                    Log.v(LOG_TAG, "onProductDataResponse failed");
                    Exception e = new Exception("onProductDataResponse failed with status " + status);
                    UnityHelper.UnitySendErrorMessage(gameObjectName, "OnIAPGetProductsCallback", e);
            }

        }

        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    // A successful purchase carries one receipt, which is sent in the same format
                    // as receipts from purchase updates.
                    processReceipt(purchaseResponse.getReceipt(), purchaseResponse.getRequestId(),
                                   purchaseResponse.getUserData());
                    break;
                case FAILED:
                default:
                    Log.v(LOG_TAG, "onPurchaseResponse failed");
                    Exception e = new Exception("onPurchaseResponse failed with status " + status);
                    UnityHelper.UnitySendErrorMessage(gameObjectName, "OnIAPPurchaseCallback", e);
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
            final PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    final List<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
                    // Each receipt becomes its own OnIAPPurchaseCallback message, the same
                    // callback a new purchase uses. An empty list sends nothing at all.
                    for (final Receipt receipt : receipts) {
                        processReceipt(receipt, purchaseUpdatesResponse.getRequestId(), purchaseUpdatesResponse.getUserData());
                    }
                    break;
                case FAILED:
                default:
                    Log.v(LOG_TAG, "onPurchaseUpdatesResponse failed");
                    Exception e = new Exception("onPurchaseUpdatesResponse failed with status " + status);
                    // Failures here go to the same callback as purchase failures, so Unity
                    // receives both on OnIAPPurchaseCallback.
                    UnityHelper.UnitySendErrorMessage(gameObjectName, "OnIAPPurchaseCallback", e);
            }
        }

        /**
         * Sends the details of a single receipt to Unity, with the purchase date formatted in UTC.
         *
         * @param receipt The receipt of the purchase.
         */
        private void processReceipt(final Receipt receipt, final RequestId requestId, final UserData userData) {
            // Make call to Unity client to notify status
            try {
                // A new formatter is built on each call, so no SimpleDateFormat instance is shared
                // between calls. Setting UTC means a purchase at 14:05:09 local time in UTC+2 is
                // written with hour 12 and a literal trailing Z.
                TimeZone tz = TimeZone.getTimeZone("UTC");
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                df.setTimeZone(tz);

                JSONObject results = new JSONObject();
                results.put("status", true);
                results.put("receipt_id", receipt.getReceiptId());
                results.put("product_id", receipt.getSku());
                results.put("product_type", receipt.getProductType());
                results.put("purchase_date", df.format(receipt.getPurchaseDate()));
                // For purchase updates, every receipt from one response carries the same
                // request_id.
                results.put("request_id", requestId.toString());
                results.put("user_id", userData.getUserId());
                results.put("market_place", userData.getMarketplace());
                UnityPlayer.UnitySendMessage(gameObjectName, "OnIAPPurchaseCallback", results.toString());
            } catch (JSONException e) {
                // This numeric code matches the one used by onProductDataResponse for the same
                // serialization failure.
                UnityHelper.UnitySendErrorMessage(gameObjectName, "OnIAPPurchaseCallback", 10002);
            }
        }
    }
}
