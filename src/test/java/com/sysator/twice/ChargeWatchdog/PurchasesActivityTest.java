/*
 * Tests the purchases screen against the billing service that Phone binds. That service is either
 * the default one from Phone.prepare(), whose buy answer is shown as RESPONSE_CODE: 1, or the
 * TestStore, whose answers a test sets before binding it with Phone.prepare(store). The open
 * helper taps the toolbar's purchases item and builds the screen from the intent the main activity
 * started. The message helper idles the looper and reads the latest dialog's text, while other
 * checks read the latest toast. Together the tests cover buying and restoring: a missing store,
 * unsupported billing, owned items, purchase results and store errors, and what unlocking does to
 * the menu and to the next start.
 */
package com.sysator.twice.ChargeWatchdog;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchasesActivityTest {
    /** A store that only the tests have: it answers as it is told, "paid" too. */
    static class TestStore extends IInAppBillingService.Stub {
        /**
         * This is the value isBillingSupported returns. The default 0 lets the app go on, and one
         * test sets 3, which the app reports as unsupported billing.
         */
        int supported = 0;
        /**
         * Every getBuyIntent call returns this bundle unchanged, so a key a test puts here, such
         * as RESPONSE_CODE or BUY_INTENT, becomes the store's buy answer.
         */
        Bundle buy = new Bundle();
        /**
         * Every getPurchases call returns this bundle unchanged; restore reads its RESPONSE_CODE
         * and INAPP_PURCHASE_ITEM_LIST.
         */
        Bundle purchases = new Bundle();

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return supported;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            return buy;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            return purchases;
        }
    }

    /**
     * JUnit makes a new test instance for each test method, so every test starts with an empty
     * store.
     */
    private final TestStore store = new TestStore();
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // This binds the default store. A test that needs TestStore calls prepare again with it
        // before opening the screen, which rebinds the BIND intent to that store.
        Phone.prepare();
        main = (MainActivity) Phone.launch().get();
    }

    @Test
    public void screenShowsBuyAndRestoreAndUnlockedHidesTheMenuItem() throws Exception {
        PurchasesActivity purchases = open();
        assertTrue(purchases.findViewById(R.id.button_buy).isEnabled());
        assertTrue(purchases.findViewById(R.id.button_restore).isEnabled());
        // At rest, both buttons are enabled and the progress bar and wait text stay hidden.
        assertEquals(View.GONE, purchases.findViewById(R.id.wait_progress_bar).getVisibility());
        assertEquals(View.GONE, purchases.findViewById(R.id.wait_text_view).getVisibility());

        // Once the app is unlocked, the purchases item only toasts success and hides itself, and
        // it starts no screen.
        UnlockUtils.unlock(main);
        menu().performIdentifierAction(R.id.menu_item_purchases, 0);
        assertFalse(menu().findItem(R.id.menu_item_purchases).isVisible());
        assertEquals(main.getString(R.string.success_unlocked), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void buyWithoutTheStoreSaysNotConnected() throws Exception {
        // Because the bind action cannot be bound, the app never gets a connection and says so
        // when Buy is tapped.
        shadowOf(main.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        open().findViewById(R.id.button_buy).performClick();
        assertEquals(main.getString(R.string.service_not_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buyWhereBillingIsUnsupportedSaysSo() throws Exception {
        // Any nonzero answer from isBillingSupported leads to the unsupported message; this test
        // uses 3.
        store.supported = 3;
        Phone.prepare(store);
        open().findViewById(R.id.button_buy).performClick();
        assertEquals(main.getString(R.string.billing_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buyFromTheUnpaidStoreShowsItsAnswerAndStaysLocked() throws Exception {
        open().findViewById(R.id.button_buy).performClick();
        // The default store's answer is shown raw in a dialog as its response code.
        assertEquals("RESPONSE_CODE: 1", message());
        assertFalse(UnlockUtils.isUnlocked(main));
    }

    @Test
    public void buyAlreadyOwnedUnlocksAndRepeatsAreFreeOnTheNextStart() throws Exception {
        // When the buy answer carries response code 7, the app unlocks and shows the success
        // dialog; its OK button then finishes the screen.
        store.buy.putInt("RESPONSE_CODE", 7);
        Phone.prepare(store);
        PurchasesActivity purchases = open();
        purchases.findViewById(R.id.button_buy).performClick();
        assertEquals(main.getString(R.string.success_unlocked), message());
        assertTrue(UnlockUtils.isUnlocked(main));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the OK click's dismissal and the finish run.
        Phone.idle();
        assertTrue(purchases.isFinishing());

        // The discharged repeats value is set to 0 and the app is started again. The fallback of 1
        // would show up if the launch had rewritten the value, so the 0 proves an unlocked start
        // keeps it.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putInt(main.getString(R.string.discharged_repeats_key), 0).commit();
        // Prepare clears UnlockUtils' cached request flag again, as a fresh start of the app would
        // find it.
        Phone.prepare(store);
        Phone.launch();
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(main)
                .getInt(main.getString(R.string.discharged_repeats_key), 1));
    }

    @Test
    public void buyResultUnlocksOnlyForAPurchasedUnlock() throws Exception {
        // With BUY_INTENT present, the screen starts this pending intent as an intent sender, and
        // the shadow records it together with its request code.
        store.buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(main, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        Phone.prepare(store);
        PurchasesActivity purchases = open();
        ShadowActivity shadow = shadowOf(purchases);
        // Only the third answer may unlock: a different product, and unlock with purchaseState 1,
        // must both leave the app locked, which each pass of the loop checks before it clicks.
        String[] answers = {"{\"productId\":\"other\",\"purchaseState\":0}",
                "{\"productId\":\"unlock\",\"purchaseState\":1}", "{\"productId\":\"unlock\",\"purchaseState\":0}"};
        for (String answer : answers) {
            assertFalse(UnlockUtils.isUnlocked(main));
            purchases.findViewById(R.id.button_buy).performClick();
            // The store's result is handed back under the request code the screen used, with
            // RESPONSE_CODE 0 and that pass's purchase JSON.
            shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
                    new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", answer));
        }
        assertTrue(UnlockUtils.isUnlocked(main));
        assertEquals(main.getString(R.string.success_unlocked), message());
    }

    @Test
    public void restoreFromTheUnpaidStoreFindsNothing() throws Exception {
        open().findViewById(R.id.button_restore).performClick();
        // The default store reports no owned items, so restore toasts that nothing was found.
        assertEquals(main.getString(R.string.no_purchases), ShadowToast.getTextOfLatestToast());
        assertFalse(UnlockUtils.isUnlocked(main));
    }

    @Test
    public void restoreUnlocksWhatIsOwnedAndShowsAnError() throws Exception {
        // A restore that answers response code 6 is shown as an error dialog and does not unlock.
        store.purchases.putInt("RESPONSE_CODE", 6);
        Phone.prepare(store);
        PurchasesActivity purchases = open();
        purchases.findViewById(R.id.button_restore).performClick();
        assertEquals("RESPONSE_CODE: 6", message());
        assertFalse(UnlockUtils.isUnlocked(main));

        // On the same screen, the store now answers 0 with "unlock" in its item list, so a second
        // restore unlocks the app.
        store.purchases.putInt("RESPONSE_CODE", 0);
        store.purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("unlock")));
        purchases.findViewById(R.id.button_restore).performClick();
        assertTrue(UnlockUtils.isUnlocked(main));
    }

    /**
     * The menu is read from the toolbar on each call, because unlocking changes which of its items
     * are visible.
     */
    private Menu menu() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Tapping the menu item only records the start intent, so the screen is built and set up from
     * exactly that intent.
     */
    private PurchasesActivity open() {
        menu().performIdentifierAction(R.id.menu_item_purchases, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(PurchasesActivity.class, intent).setup().get();
    }

    /**
     * The dialog appears after posted work, so the main looper is idled before its message view is
     * read.
     */
    private static String message() {
        Phone.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
