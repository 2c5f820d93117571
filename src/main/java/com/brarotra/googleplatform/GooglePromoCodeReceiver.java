package com.brarotra.googleplatform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarotra.GoogleBridge;

import java.util.ArrayList;

/**
 * Purchases changed outside the game (a promo code, say): the owned purchases are queried again,
 * so a new one reaches the game as a bought item.
 */
public class GooglePromoCodeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleBridge.queryInventory(false, new ArrayList<String>(), new ArrayList<String>());
    }
}
