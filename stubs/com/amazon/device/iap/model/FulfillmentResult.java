// Stand-in for the Amazon Appstore in-app purchasing SDK (com.amazon.device.iap), which needs the
// Amazon Appstore app on the device to answer: how a receipt's purchase was
// delivered.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
