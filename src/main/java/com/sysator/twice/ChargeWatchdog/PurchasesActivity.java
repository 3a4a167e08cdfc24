/*
 * Screen for buying or restoring a single in-app product through the platform billing service,
 * which is bound in onCreate and unbound in onDestroy. Each button first checks that the service
 * is connected and supports billing, then disables both buttons and shows a wait indicator while
 * its request runs. Buy launches the store's purchase flow, whose result arrives in
 * onActivityResult; restore queries owned items directly. Every path ends in unlockedSuccess,
 * which records the unlock through UnlockUtils and closes the screen after the user confirms, or
 * in unlockedError or re-enabled buttons.
 */
package com.sysator.twice.ChargeWatchdog;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchasesActivity extends AppCompatActivity {
    /**
     * Compared ignoring case against the product id in purchase data and in the owned-item list.
     */
    private final String PRODUCT_ID = "unlock";
    /**
     * onActivityResult uses this code to tell the purchase flow's result apart from other results.
     */
    private final int BUY_REQUEST_CODE = 1001;
  
    /**
     * Null until onServiceConnected runs and null again after a disconnect. isBillingActive checks
     * it before every request.
     */
    private IInAppBillingService billingService;
    private ServiceConnection serviceConnection;

    private AppCompatButton buttonBuy;
    private AppCompatButton buttonRestore;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchases);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        buttonBuy = findViewById(R.id.button_buy);
        buttonBuy.setOnClickListener((view) -> {
                     if (isBillingActive()) {
                         disableUI();
                         try {
                             // A response code of 0 launches the returned pending intent, and its
                             // result comes back in onActivityResult. Until then the buttons stay
                             // disabled. A code of 7 unlocks directly without a purchase, and any
                             // other code is shown in an error dialog.
                             Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), PRODUCT_ID, "inapp", null);
                             int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                             if (responseCode == 0) {
                                 PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                 startIntentSenderForResult(buyIntent.getIntentSender(), BUY_REQUEST_CODE, new Intent(), 0, 0, 0);
                             } else if (responseCode == 7) {
                                 unlockedSuccess();
                             } else {
                                 unlockedError("RESPONSE_CODE: " + responseCode);
                             }
                         } catch (RemoteException e) {
                             unlockedError(e.getLocalizedMessage());
                         } catch (IntentSender.SendIntentException e) {
                             unlockedError(e.getLocalizedMessage());
                         }
                     }
                 });

        buttonRestore = findViewById(R.id.button_restore);
        buttonRestore.setOnClickListener((view) -> {
                     if (isBillingActive()) {
                         disableUI();
                         try {
                             Bundle purchases = billingService.getPurchases(3, getPackageName(), "inapp", null);
                             int responseCode = purchases.getInt("RESPONSE_CODE");
                             if (responseCode == 0) {
                                 ArrayList<String> ownedSkus = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                                 // Succeeds only when the first owned item equals the product id,
                                 // ignoring case. An empty or null list leads to the no-purchases
                                 // toast.
                                 if ((ownedSkus != null) && (ownedSkus.size() > 0) && (ownedSkus.get(0).equalsIgnoreCase(PRODUCT_ID))) {
                                     unlockedSuccess();
                                 } else {
                                     MainActivity.showToast(getApplicationContext(), R.string.no_purchases);
                                 }
                             } else {
                                 unlockedError("RESPONSE_CODE: " + responseCode);
                             }
                         } catch (RemoteException e) {
                             unlockedError(e.getLocalizedMessage());
                         }
                         // Re-enables the buttons on every restore path, including after
                         // unlockedSuccess and unlockedError, which already did so themselves.
                         enableUI();
                     }
                 });

        serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    billingService = null;
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    billingService = IInAppBillingService.Stub.asInterface(service);
                }
            };
        
        // Explicit package on the bind intent. Recent platform versions reject service binding
        // with an implicit intent.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Buttons start enabled even though the binding may not be connected yet. isBillingActive
        // reports that case with a toast when a button is pressed.
        enableUI();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService in onCreate.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BUY_REQUEST_CODE) {
            data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            // Only a successful result is parsed. The unlock is recorded when productId matches
            // and purchaseState is 0. Other results, such as a cancelled purchase, just fall
            // through to re-enable the buttons.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject joResult = new JSONObject(purchaseData);
                    String sku = joResult.getString("productId");
                    int purchaseState = joResult.getInt("purchaseState");
                    if (sku.equalsIgnoreCase(PRODUCT_ID) && purchaseState == 0) {
                        unlockedSuccess();
                    }
                } catch (JSONException e) {
                    unlockedError(e.getLocalizedMessage());
                }
            }
            enableUI();
        }
    }
    
    /**
     * Shows a separate toast for each failure reason, so the user can tell a missing connection
     * apart from unsupported billing.
     */
    private boolean isBillingActive() {
        if (billingService == null) {
            MainActivity.showToast(this, R.string.service_not_connected);
            return false;
        }
        if (!isBillingSupported()) {
            MainActivity.showToast(this, R.string.billing_not_supported);
            return false;
        }
        return true;
    }
    
    /**
     * A RemoteException counts as unsupported rather than being passed on to the caller.
     */
    private boolean isBillingSupported() {        
        if (billingService == null) {
            return false;
        }

        try {
            return (billingService.isBillingSupported(3, getPackageName(), "inapp") == 0);
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * The wait views are looked up each time and null-checked, so layouts without them still work.
     */
    private void enableUI() {
        ProgressBar progressBar = findViewById(R.id.wait_progress_bar);
        TextView textView = findViewById(R.id.wait_text_view);
        if (progressBar != null) 
            progressBar.setVisibility(View.GONE);
        if (textView != null)
            textView.setVisibility(View.GONE);
        buttonBuy.setEnabled(true);
        buttonRestore.setEnabled(true);
    }

    private void disableUI() {
        buttonBuy.setEnabled(false);
        buttonRestore.setEnabled(false);
        ProgressBar progressBar = findViewById(R.id.wait_progress_bar);
        TextView textView = findViewById(R.id.wait_text_view);
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        if (textView != null) 
            textView.setVisibility(View.VISIBLE);
    }

    /**
     * The dialog can be closed only with OK, which finishes this screen and returns to the one
     * below.
     */
    private void unlockedSuccess() {
        UnlockUtils.unlock(getApplicationContext());
        
        enableUI();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.success_unlocked);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                      dialog.dismiss();
                      finish();
                  });
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    private void unlockedError(String text) {
        enableUI();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                     dialog.dismiss();
                 });
        AlertDialog alert = builder.create();
        // Unlike the success dialog, this one can be closed with back. The activity stays open so
        // the user can retry.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }
}
