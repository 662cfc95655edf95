package io.cyriren.pa.castledefenseapp;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient;

import io.cyriren.pa.castledefenseapp.host.GameServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 13 and the shop part of job 5: the shop list, BillingManager and the page told each outcome. */
public class PurchaseTest extends StartedApp {

    @Test
    public void anItemOfTheShopListIsOfferedAndTheUnpaidPurchaseIsToldToThePage() throws Exception {
        start();

        bridge().getSKUlist("castle_gems_500");
        idle();

        assertEquals("javascript:onBillingEvent('castle_gems_500', 'onCanceled')", pageUrl());
    }

    @Test
    public void aPaidPurchaseIsConsumedAndToldToThePage() throws Exception {
        start();

        BillingClient.payNextPurchase();
        bridge().getSKUlist("castle_gems_100");
        idle();

        assertEquals("javascript:onBillingEvent('castle_gems_100', 'onPurchased')", pageUrl());
    }

    @Test
    public void aRefusedShopListIsToldToTheUser() throws Exception {
        File root = serverFolder.getRoot();
        write(new File(root, "ssapi/common/n_getShopApp.php"), "{\"returncode\":\"200\"}");
        GameServer.serve(root);

        start();

        assertEquals("Fail to get purchase information.", ShadowToast.getTextOfLatestToast());
    }
}
