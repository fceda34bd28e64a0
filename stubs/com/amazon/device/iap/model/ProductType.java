// Stand-in for the Amazon Appstore in-app purchasing SDK (com.amazon.device.iap), which needs the
// Amazon Appstore app on the device to answer: the kind of a product.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
