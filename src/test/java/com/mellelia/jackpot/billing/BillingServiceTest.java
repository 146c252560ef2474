/*
 * Runs the BillingService singleton against StandInBillingService, which Robolectric binds for
 * Play's billing intent, and records every BillingListener call as text through a dynamic proxy. A
 * test starts an operation, then takes results one at a time with next(), which polls while idling
 * the main looper, because results are produced on the helper's thread. The After hook fails the
 * test if any call is left unread. Purchases go through a PurchaseProxyActivity started by the
 * Unity activity, and signatures come from a fresh RSA key pair whose public half, in Base64, is
 * the key given to startSetup.
 */
package com.mellelia.jackpot.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.mellelia.jackpot.JackpotActivity;

import java.lang.reflect.Proxy;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {
    private static final BillingService B = BillingService.INSTANCE;
    /**
     * An empty inventory as Inventory.getAllJson writes it. The outer brackets come from the proxy
     * printing the argument array, which holds this one string.
     */
    private static final String NONE = "[{\"purchases\":[],\"skuDetails\":[]}]";
    private final List<String> calls = new ArrayList<>();
    /** Records each call as "method [args]", marking calls off the main thread. */
    private final BillingListener listener = (BillingListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{BillingListener.class}, (p, m, a) -> {
                // A null args array means a call with no arguments, such as setupSucceeded. The
                // prefix marks a callback delivered off the main thread, and no expected string
                // contains it.
                calls.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "OFF MAIN ") + m.getName() + (a == null ? "" : " " + Arrays.asList(a)));
                return null;
            });
    private Activity unity;
    private StandInBillingService service;
    private KeyPair keys;

    @Before
    public void setUp() throws Exception {
        unity = Robolectric.buildActivity(JackpotActivity.class).setup().get();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // RSA keys of 1024 bits keep key generation fast; sign() below uses the private half with
        // SHA1withRSA.
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    @After
    public void nothingElseReported() throws Exception {
        // The pause lets a late callback from the helper's thread arrive, so a stray result is
        // caught here instead of leaking into the next test.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", calls.toString());
    }

    /** The next listener call, waiting for the helper's thread and the main looper. */
    private String next() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, before returning "nothing". Each
        // round runs queued main-looper tasks so that posted callbacks get delivered.
        for (int i = 0; i < 500 && calls.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Taking the head keeps calls in order and leaves later ones for the next call to next()
        // or for the After check.
        return calls.isEmpty() ? "nothing" : calls.remove(0);
    }

    private String key() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    private String sign(String text) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        // Signs the UTF-8 bytes of the exact JSON text, the same text whose signature Purchase
        // keeps.
        signature.update(text.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /** Registers the stand-in as Play's billing service, then sets up. */
    private void startWithService() throws Exception {
        service = new StandInBillingService(unity.getApplication());
        // From now on, binding the billing intent aimed at the Play package yields this service.
        shadowOf(unity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), service);
        B.startSetup(key(), listener);
        assertEquals("setupSucceeded", next());
    }

    /** Purchases as Unity does, runs the proxy BillingService starts, and returns it. */
    private PurchaseProxyActivity purchase(String extraParams) {
        B.purchase("gem", "inapp", "payload", extraParams);
        // purchase starts PurchaseProxyActivity from the Unity activity. Building it from that
        // intent runs its creation, which starts the buy intent that reply() answers.
        return Robolectric.buildActivity(PurchaseProxyActivity.class, shadowOf(unity).getNextStartedActivity()).setup().get();
    }

    /** Plays Play's purchase screen: returns what the stand-in's buy intent carries. */
    private void reply(PurchaseProxyActivity proxy) {
        Intent buy = shadowOf(proxy).getNextStartedActivity();
        // The buy intent is returned as its own result data, so whatever StandInBillingService put
        // into it reaches the helper.
        shadowOf(proxy).receiveResult(buy, Activity.RESULT_OK, buy);
    }

    @Test
    public void setup() throws Exception {
        B.startSetup(key(), listener);
        // With no service registered, setup fails with code 3, and later calls find nothing
        // connected: purchase fails with 101 and the query with an IllegalStateException.
        assertEquals("setupFailed [3, Billing service unavailable on device.]", next());
        B.purchase("gem", "inapp", null);
        assertEquals("purchaseFailed [101, Billing service is not connected. Operation: purchase]", next());
        B.queryInventory(null, null);
        assertTrue(next().startsWith("queryInventoryFailed [100, IabHelper.queryInventoryAsync() has failed:java.lang.IllegalStateException"));

        // A key that is not Base64 fails setup with code 100.
        B.startSetup("not Base64!", listener);
        assertEquals("setupFailed [100, Invalid API Key.]", next());
        startWithService();
        // After dispose, the query fails with BillingService's own message instead of one from the
        // helper.
        B.dispose();
        B.queryInventory(null, null);
        assertEquals("queryInventoryFailed [100, BillingService Unavailable.]", next());
    }

    @Test
    public void queryInventoryAndRestoreUnpaid() throws Exception {
        startWithService();
        B.queryInventory(new String[]{"gem"}, new String[]{"pass"});
        B.restore();
        // A restore issued while the query is still running fails with IabAsyncInProgressException
        // and is reported before the query's success.
        assertTrue(next().startsWith("restoreFailed [100, [Restore] IabHelper.queryInventoryAsync() has failed:com.mellelia.jackpot.billing.util.IabHelper$IabAsyncInProgressException"));
        assertEquals("queryInventorySucceeded " + NONE, next());
        B.restore();
        // Once the query has ended, restore succeeds; gem and pass bring no product details, so
        // skuDetails stays empty.
        assertEquals("restoreSucceeded " + NONE, next());
    }

    @Test
    public void purchaseUnpaid() throws Exception {
        startWithService();
        PurchaseProxyActivity proxy = purchase(null);
        // A second purchase while one flow is open is refused at once with code 100.
        B.purchase("gem", "inapp", null);
        assertEquals("purchaseFailed [100, Purchase processing now.]", next());
        reply(proxy);
        // The buy intent carried no purchase, so the flow fails with code 1 and the proxy
        // finishes.
        assertEquals("purchaseFailed [1, Purchase failed.]", next());
        assertTrue(proxy.isFinishing());

        purchase(null);
        // ensureFinishPausedPurchase cancels the open flow, which is reported with code 102, and
        // returns true; with no flow open it returns false.
        assertTrue(B.ensureFinishPausedPurchase());
        assertEquals("purchaseFailed [102, Purchase canceled by app pausing.]", next());
        assertFalse(B.ensureFinishPausedPurchase());
        // The cancelled flow no longer blocks the next one.
        reply(purchase(null));
        assertEquals("purchaseFailed [1, Purchase failed.]", next());
        // A result the helper declines ends the flow, which then blocks no other.
        purchase(null).onActivityResult(999, Activity.RESULT_OK, null);
        assertEquals("purchaseFailed [100, IabHelper.handleActivityResult() has failed.]", next());
        reply(purchase(null));
        assertEquals("purchaseFailed [1, Purchase failed.]", next());
    }

    @Test
    public void purchaseGivenAndConsume() throws Exception {
        startWithService();
        String json = "{\"productId\":\"gem\",\"purchaseToken\":\"t1\"}";
        // givePurchase makes the service report this purchase, with a signature over its exact
        // JSON text.
        service.givePurchase(json, sign(json));
        reply(purchase(null));
        assertEquals("purchaseSucceeded [" + json + "]", next());
        B.consume("gem");
        assertEquals("consumeSucceeded [" + json + "]", next());
        // Consuming a sku with no owned purchase fails with "Purchase not found".
        B.consume("never");
        assertEquals("consumeFailed [100, consume failed.Purchase not found]", next());

        // A signature over different text fails verification with -1003, and the restore that
        // follows lists no purchase.
        service.givePurchase(json, sign("other text"));
        reply(purchase(null));
        assertEquals("purchaseFailed [-1003, Signature verification failed.]", next());
        B.restore();
        assertEquals("restoreSucceeded " + NONE, next());
        // Given again with a valid signature, the purchase is listed by restore, and consuming it
        // empties the inventory again.
        service.givePurchase(json, sign(json));
        B.restore();
        assertEquals("restoreSucceeded [{\"purchases\":[" + json + "],\"skuDetails\":[]}]", next());
        B.consume("gem");
        assertEquals("consumeSucceeded [" + json + "]", next());
        B.restore();
        assertEquals("restoreSucceeded " + NONE, next());
    }

    @Test
    public void extraParamsJson() throws Exception {
        // Only accountId and skusToReplace are kept. Array items become strings, so 5 becomes "5",
        // and "other" is dropped, leaving two entries.
        Bundle bundle = BillingService.convertExtraParamsJsonToBundle("{\"accountId\":\"a1\",\"skusToReplace\":[\"x\",5],\"other\":1}");
        assertEquals("a1", bundle.getString("accountId"));
        assertEquals(Arrays.asList("x", "5"), bundle.getStringArrayList("skusToReplace"));
        assertEquals(2, bundle.size());

        startWithService();
        // Unparsable extra params fail the purchase with code 100.
        B.purchase("gem", "inapp", null, "{bad");
        assertTrue(next().startsWith("purchaseFailed [100, "));
        PurchaseProxyActivity proxy = purchase("{\"accountId\":\"a1\"}");
        // The parsed bundle reaches the proxy under PURCHASE_INTENT_EXTRA_PARAMS.
        assertEquals("a1", proxy.getIntent().getBundleExtra(BillingService.PURCHASE_INTENT_EXTRA_PARAMS).getString("accountId"));
        reply(proxy);
        assertEquals("purchaseFailed [1, Purchase failed.]", next());
    }
}
