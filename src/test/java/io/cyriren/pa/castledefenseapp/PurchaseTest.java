/*
 * The app fetches a shop list from the server and hands it to BillingManager. The page then asks
 * for an item with getSKUlist, and the outcome comes back to it as onBillingEvent.
 * BillingClient.payNextPurchase makes the next purchase succeed; without it, a purchase ends as
 * canceled. startShop is used before buying because the manager exists only once the list has
 * arrived.
 */
package io.cyriren.pa.castledefenseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;

import io.cyriren.pa.castledefenseapp.host.GameServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The shop list, BillingManager and the page told each outcome. */
public class PurchaseTest extends StartedApp {

    /** Starts the app and waits until the shop list has reached BillingManager. */
    private void startShop() throws Exception {
        start();
        // Reflection is used because the field is not visible to the test.
        idleUntil(() -> ReflectionHelpers.getField(activity, "mBillingManager") != null);
    }

    @Test
    public void anItemOfTheShopListIsOfferedAndTheUnpaidPurchaseIsToldToThePage() throws Exception {
        startShop();

        bridge().getSKUlist("castle_gems_500");
        idle();

        // No payment was set up, so the flow ends as canceled for the requested SKU.
        assertEquals("javascript:onBillingEvent('castle_gems_500', 'onCanceled')", pageUrl());
    }

    @Test
    public void aPaidPurchaseIsConsumedAndToldToThePage() throws Exception {
        startShop();

        BillingClient.payNextPurchase();
        bridge().getSKUlist("castle_gems_100");
        idle();

        // The paid purchase is consumed first, and only then reported to the page as purchased.
        assertEquals("javascript:onBillingEvent('castle_gems_100', 'onPurchased')", pageUrl());
    }

    @Test
    public void aRefusedShopListIsToldToTheUser() throws Exception {
        File root = serverFolder.getRoot();
        // A shop reply holding only this returncode is refused, and the user is told by a toast.
        write(new File(root, "ssapi/common/n_getShopApp.php"), "{\"returncode\":\"200\"}");
        GameServer.serve(root);

        start();

        idleUntil(() -> "Fail to get purchase information.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theGameShowsWithoutWaitingForASlowShopServer() throws Exception {
        start();
        GameServer.stop();
        // a server that takes every connection and answers none, closing each after four seconds
        try (ServerSocket slow = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket connection = slow.accept();
                        new Thread(() -> {
                            try (connection) {
                                Thread.sleep(4000);
                            } catch (Exception ignored) {
                            }
                        }).start();
                    }
                } catch (Exception closed) {
                }
            }).start();

            // A fresh activity is made while the listener stands, so its shop request meets the
            // silent server.
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // String.valueOf covers a null URL before the first page load.
            while (!String.valueOf(pageUrl()).startsWith("file://")) {
                long begin = System.currentTimeMillis();
                idle();
                // A shop request blocking the main thread would hold up an idle for the
                // four-second socket wait, so each idle must finish within two seconds.
                assertTrue("the main thread waited for the shop", System.currentTimeMillis() - begin < 2000);
                Thread.sleep(5);
            }
        }
    }
}
