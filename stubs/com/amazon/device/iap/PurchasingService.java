// Stand-in for the Amazon Appstore in-app purchasing SDK (com.amazon.device.iap), which needs the
// Amazon Appstore app on the device to answer: a small test
// store. Its catalogue is filled from the store's side (addProduct); purchases answer FAILED (unpaid)
// unless a test's own call lets them through (setPaid); a paid purchase makes a receipt that purchase
// updates return, whatever reset asks, until notifyFulfillment records it FULFILLED. Every answer
// reaches the registered listener on the main thread.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = true;

    private static final Map<String, Product> catalogue = new HashMap<>();
    private static final Map<String, Receipt> unfulfilledReceipts = new LinkedHashMap<>();
    private static final UserData userData = new UserData(UUID.randomUUID().toString(), Locale.getDefault().getCountry());
    private static boolean paid = false;
    private static PurchasingListener listener;
    private static Handler mainThread;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
        mainThread = new Handler(context.getMainLooper());
    }

    /** The store's side: offers a product. */
    public static void addProduct(Product product) {
        catalogue.put(product.getSku(), product);
    }

    /** The store's side, for a test's own call only: whether purchases are paid. */
    public static void setPaid(boolean purchasesPaid) {
        paid = purchasesPaid;
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId requestId = new RequestId();
        Map<String, Product> products = new HashMap<>();
        Set<String> unavailableSkus = new HashSet<>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                products.put(sku, catalogue.get(sku));
            } else {
                unavailableSkus.add(sku);
            }
        }
        ProductDataResponse response = new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products, unavailableSkus);
        mainThread.post(() -> listener.onProductDataResponse(response));
        return requestId;
    }

    public static RequestId purchase(String sku) {
        RequestId requestId = new RequestId();
        Receipt receipt = null;
        if (paid && catalogue.containsKey(sku)) {
            receipt = new Receipt(UUID.randomUUID().toString(), sku, catalogue.get(sku).getProductType(), new Date());
            unfulfilledReceipts.put(receipt.getReceiptId(), receipt);
        }
        PurchaseResponse.RequestStatus status = receipt != null ? PurchaseResponse.RequestStatus.SUCCESSFUL : PurchaseResponse.RequestStatus.FAILED;
        PurchaseResponse response = new PurchaseResponse(requestId, status, receipt, userData);
        mainThread.post(() -> listener.onPurchaseResponse(response));
        return requestId;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId requestId = new RequestId();
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                new ArrayList<>(unfulfilledReceipts.values()), userData);
        mainThread.post(() -> listener.onPurchaseUpdatesResponse(response));
        return requestId;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
        if (fulfillmentResult == FulfillmentResult.FULFILLED) {
            unfulfilledReceipts.remove(receiptId);
        }
    }
}
