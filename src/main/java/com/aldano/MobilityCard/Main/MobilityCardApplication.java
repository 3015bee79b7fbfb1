/*
 * Application subclass holding one process-wide premium-purchased flag, which starts false
 * whenever the application object is created.
 */
package com.aldano.MobilityCard.Main;

import android.app.Application;

public class MobilityCardApplication extends Application {
    boolean isPremiumPurchased = false;

    public boolean isPremiumPurchased() {
        return this.isPremiumPurchased;
    }

    public void setPremiumPurchased(boolean premiumPurchased) {
        this.isPremiumPurchased = premiumPurchased;
    }
}
