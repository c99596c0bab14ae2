/*
 * Drives the subscribe screen through its purchase, sign-in and ad paths against a local
 * StubServer started fresh for each test. Each test opens the screen (from home or directly),
 * clicks a button, then plays the next activity itself and passes its result back by hand with
 * receiveResult, because Robolectric starts no real activity chain. finishStore and idle are the
 * shared steps: one answers the store screen, the other lets background work advance. The ad-free
 * flag is read through PageLoader before and after the store answers, to see whether a purchase
 * stuck.
 */
package com.lanvalio.sketch.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanvalio.sketch.HomeScreen;
import com.lanvalio.sketch.MainActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.acc.LoginActivity;
import com.lanvalio.sketch.ads.AdsAdmobActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;

import a.a.a.LoginSession;
import app.common.util.PageLoader;
import app.core.util.BillingHelper;
import app.core.util.PurchaseActivity;
import app.core.util.PurchaseItem;
import stubserver.StubServer;

/**
 * Subscribing (J5–J7) against the replacement server: the billing stand-in answers unpaid, and a
 * purchase only a test sets is refused by the server's verification.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribeActivityTest {
    /**
     * Created per test, so no purchases or users carry over between tests.
     */
    private HttpServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the chosen port is read back below to build the
        // URL.
        server = StubServer.start(0, Files.createTempDirectory("srv").toFile());
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the activities built afterwards already read this URL
        // from the "server" preferences.
        app.getSharedPreferences("server", 0).edit()
                .putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once so the next test can start its own.
        server.stop(0);
    }

    /** J5 from the home screen: the four benefit rows; the store's purchase screen answers unpaid. */
    @Test
    public void purchaseEndsUnpaidWithNothingStored() {
        // Signing in and granting GET_ACCOUNTS up front skips the login and permission steps that
        // the signed-out test walks through, so the click goes straight to the store.
        new LoginSession(app).login("tester");
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeScreen.clickEntry(home, R.string.home_subscribe);
        Intent open = shadowOf(home).getNextStartedActivity();
        SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class, open).setup().get();
        // Four rows are expected in the plan list, matching the four benefit rows named above.
        assertEquals(4, subscribe.planList.getAdapter().getItemCount());
        assertEquals("Subscription", subscribe.headerText.getText().toString());

        subscribe.findViewById(R.id.btn_subscribe).performClick();
        // Must follow the click: finishStore consumes the next started activity, which is the
        // store screen the click opened.
        finishStore(subscribe);
        // Still not ad-free after the store answered, so an unpaid answer stores nothing.
        assertFalse(new PageLoader(app).isAdFree());
        assertFalse(subscribe.purchaseInProgress);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.common_message_complete_request_service), shadowOf(dialog).getMessage().toString());
        // The positive button closes the screen, but its finish is posted, so the main looper is
        // idled before checking isFinishing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(subscribe.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(subscribe).getResultCode());
    }

    /** J5, J7: a purchase that the test sets opens the thanks screen; the server's verification then drops it. */
    @Test
    public void testPurchaseThanksThenServerRefusesIt() {
        new LoginSession(app).login("tester");
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        // Set before the click so the store screen returns this purchase instead of an unpaid
        // answer.
        BillingHelper.setTestPurchase(new PurchaseItem("GPA.0001", "token", "subscription", System.currentTimeMillis(), "tester"));

        subscribe.findViewById(R.id.btn_subscribe).performClick();
        finishStore(subscribe);
        // Ad-free right after the purchase: the screen records the purchase locally before any
        // server check.
        assertTrue(new PageLoader(app).isAdFree());
        assertEquals(ThanksActivity.class.getName(), shadowOf(subscribe).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(subscribe).getResultCode());
        assertTrue(subscribe.isFinishing());

        // The server's verification finishes later and clears the flag; this waits at most 500
        // rounds, roughly five seconds of real sleep, and the assertion below fails if the flag
        // never drops.
        for (int i = 0; i < 500 && new PageLoader(app).isAdFree(); i++) {
            idle();
        }
        assertFalse(new PageLoader(app).isAdFree());
    }

    /** J5 signed out: login first, then the accounts permission, then the purchase screen. */
    @Test
    public void signedOutAsksForLoginThenPermission() {
        SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        // Without a session the click must open the login screen, not the store.
        subscribe.findViewById(R.id.btn_subscribe).performClick();
        Intent login = shadowOf(subscribe).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // The login form is found by position: its first child is the name field and its second
        // the submit button.
        ViewGroup form = (ViewGroup) ((ViewGroup) loginScreen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("tester");
        form.getChildAt(1).performClick();
        // Hands the login screen's result back, which makes the subscribe screen ask about the
        // accounts permission in a dialog.
        shadowOf(subscribe).receiveResult(login, shadowOf(loginScreen).getResultCode(), shadowOf(loginScreen).getResultIntent());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The permission request is expected with code 505, and Robolectric records it as a
        // started ACTION_REQUEST_PERMISSIONS intent.
        assertEquals(505, shadowOf(subscribe).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(subscribe).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Robolectric does not call back after a permission request, so the grant is made on the
        // app and the callback is invoked directly with the same code.
        subscribe.onRequestPermissionsResult(505, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PurchaseActivity.class.getName(), shadowOf(subscribe).getNextStartedActivity().getComponent().getClassName());
    }

    /** J6: the ad stand-in never fills; the ad screen says so and the subscribe screen closes without a reward. */
    @Test
    public void adPathReturnsWithoutReward() {
        SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        subscribe.findViewById(R.id.btn_ads).performClick();
        // The ad screen must be started for a result, with request code 189.
        ShadowActivity.IntentForResult ad = shadowOf(subscribe).getNextStartedActivityForResult();
        assertEquals(AdsAdmobActivity.class.getName(), ad.intent.getComponent().getClassName());
        assertEquals(189, ad.requestCode);

        AdsAdmobActivity adScreen = Robolectric.buildActivity(AdsAdmobActivity.class, ad.intent).setup().get();
        // Already finishing straight after setup, since it gets no ad; the toast tells the user.
        assertTrue(adScreen.isFinishing());
        assertEquals(app.getString(R.string.ads_message_no_ad), ShadowToast.getTextOfLatestToast());
        shadowOf(subscribe).receiveResult(ad.intent, shadowOf(adScreen).getResultCode(), shadowOf(adScreen).getResultIntent());
        assertTrue(subscribe.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(subscribe).getResultCode());
    }

    /** Lets the store's purchase screen that the subscribe screen opened answer, and hands its result back. */
    private static void finishStore(SubscribeActivity subscribe) {
        Intent store = shadowOf(subscribe).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), store.getComponent().getClassName());
        PurchaseActivity storeScreen = Robolectric.buildActivity(PurchaseActivity.class, store).setup().get();
        // The store screen sets its result during setup, so its code and intent can be read right
        // after building it.
        shadowOf(subscribe).receiveResult(store, shadowOf(storeScreen).getResultCode(), shadowOf(storeScreen).getResultIntent());
    }

    /**
     * One wait step: runs main-looper tasks due within 20 ms of looper time, then sleeps 10 ms of
     * real time so the server and background threads can progress; an interruption is rethrown
     * unchecked.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
