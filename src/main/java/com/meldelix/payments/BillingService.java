package com.meldelix.payments;

import android.content.Intent;

/**
 * The in-app purchase bridge that the game's C# calls; results go back to Unity through
 * UnitySendMessage.
 */
public interface BillingService {
    boolean bindService();

    void unbindService();

    void getItemSkus(String payload);

    void purchase(String payload);

    void getPurchases(String payload);

    void consume(String payload);

    boolean handleActivity(int requestCode, int resultCode, Intent data);
}
