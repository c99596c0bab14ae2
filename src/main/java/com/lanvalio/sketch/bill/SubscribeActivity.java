/*
 * Presents four fixed subscription plans and runs a subscription purchase through a chain of
 * steps: checkSubscription sends a logged-out user to login, checks the account permission, and
 * then startPurchase launches the billing helper's purchase flow. The login, purchase and ad
 * screens report back through onActivityResult, which dispatches on request codes 100, 505, 506
 * and 189 to continue the chain or finish. The permission dialogs and onRequestPermissionsResult
 * re-enter the same chain through handleLoginResult. Shared fields such as purchaseIndex,
 * inAppBeans and developerPayload are read by startPurchase, and two inner tasks send purchase and
 * session data to the server.
 */
package com.lanvalio.sketch.bill;

import a.a.a.AdConfig;
import a.a.a.AppDialog;
import a.a.a.ProgressTask;
import a.a.a.ServerApi;

import app.common.util.DateFormatter;
import app.common.util.NetworkUtil;
import app.common.util.StringResolver;
import app.common.util.ToastUtil;

import app.core.util.AdsClickListener;
import app.core.util.BillingHelper;
import app.core.util.BillingListenerImpl;
import app.core.util.BillingSetupListener;
import app.core.util.NavigationClickListener;
import app.core.util.PermissionDismissListener;
import app.core.util.PermissionNegativeListener;
import app.core.util.PermissionPositiveListener;
import app.core.util.PurchaseItem;
import app.core.util.PurchaseStateListenerImpl;
import app.core.util.RationaleDismissListener;
import app.core.util.RationaleNegativeListener;
import app.core.util.RationalePositiveListener;
import app.core.util.ResultDialogPositiveListener;
import app.core.util.ResultDismissListener;
import app.core.util.SubscribeClickListener;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.acc.LoginActivity;
import com.lanvalio.sketch.ads.AdsAdmobActivity;
import com.lanvalio.sketch.beans.InAppBean;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.ArrayList;
import java.util.HashMap;

public class SubscribeActivity extends BaseAppCompatActivity {
    
    public RecyclerView planList;
    public LinearLayout contentLayout;
    public LinearLayout emptyLayout;
    public Toolbar toolbar;
    /**
     * Parallel arrays of length itemCount indexed by list position; onCreate fills all four slots
     * and PlanAdapter reads them by position.
     */
    public int[] planIcons;
    public String[] planTitles;
    public String[] planDescriptions;
    /**
     * Products that can be bought; onCreate creates it empty, and startPurchase picks the entry at
     * purchaseIndex and does nothing when the list is too short.
     */
    public ArrayList<InAppBean> inAppBeans;
    
    // 결제 시스템 관련 변수
    public BillingHelper billingHelper;
    /**
     * Index into inAppBeans of the product to buy; with the default 0, startPurchase buys the
     * first entry.
     */
    public int purchaseIndex = 0;
    /**
     * While true, startPurchase launches nothing and clears purchaseInProgress.
     */
    public boolean queryInProgress = false;
    /**
     * Set true when a purchase flow is launched, and reset to false when startPurchase cannot
     * launch one or when the login or permission step fails in onActivityResult.
     */
    public boolean purchaseInProgress = false;
    /**
     * Login id sent with the purchase as payload; isCurrentSku compares a purchase's payload
     * against it.
     */
    public String developerPayload;
    /**
     * Taken from the launching intent's is_ads_use extra, defaulting to true; when false, onCreate
     * hides the ads button.
     */
    public boolean adsEnabled;
    
    /**
     * Fixed number of plans; it sizes the plan arrays and is the adapter's item count.
     */
    public final int itemCount = 4;
    
    public ArrayList<String> ownedSkus;
    public TextView headerText;
    
    /**
     * Receives purchase-flow callbacks from the launchPurchaseFlow call in startPurchase.
     */
    public BillingHelper.BillingListener billingListener = new BillingListenerImpl(this);
    
    public BillingHelper.PurchaseStateListener purchaseStateListener = new PurchaseStateListenerImpl(this);

    /**
     * Sends an ecommerce purchase hit with quantity 1, using the product's priceL as both item
     * price and transaction revenue, tagged with this screen's name and the product's currency.
     * Orders whose id does not start with GPA return without sending anything, and orderId must be
     * non-null because startsWith is called on it.
     */
    public final void sendPurchaseAnalytics(InAppBean inAppBean, String orderId) {
        if (!orderId.startsWith("GPA")) {
            return;
        }
        Product product = new Product()
                .setId(inAppBean.sku)
                .setName(inAppBean.title)
                .setCategory("License")
                .setBrand("Examplesoft")
                .setPrice(inAppBean.priceL)
                .setQuantity(1);

        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                .setTransactionId(orderId)
                .setTransactionAffiliation("Google Play Store")
                .setTransactionRevenue(inAppBean.priceL);

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                .addProduct(product)
                .setProductAction(productAction);

        tracker.setScreenName(SubscribeActivity.class.getSimpleName().toString());
        tracker.set("&cu", inAppBean.currency);
        tracker.send(builder.build());
    }

    /**
     * Shows a one-button message dialog and passes resultCode and data to ResultDismissListener,
     * which decides what happens when the dialog closes; onActivityResult uses it with result 0
     * and an empty intent when billing was never set up.
     */
    public final void showResultDialog(String message, int resultCode, Intent data) {
        AppDialog dialogBuilder = new AppDialog(this);
        dialogBuilder.setIcon(R.drawable.icon_billing_64);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_ok), new ResultDialogPositiveListener(this, dialogBuilder));
        dialogBuilder.setOnDismissListener(new ResultDismissListener(this, resultCode, data));
        dialogBuilder.show();
    }

    /**
     * Must only be called after startPurchase has set developerPayload, because equals is called
     * on that field; returns true when the purchase's payload equals the stored login id.
     */
    public final boolean isCurrentSku(PurchaseItem item) {
        String sku = item.getDeveloperPayload();
        return developerPayload.equals(sku);
    }

    /**
     * Returns whether GET_ACCOUNTS is granted and, when it is not, shows the permission dialog
     * carrying requestCode; callers go on to the purchase only on true.
     */
    public final boolean ensureAccountPermission(int requestCode) {
        boolean granted = hasAccountPermission();
        if (!granted) {
            showPermissionDialog(requestCode);
        }
        return granted;
    }

    /**
     * Resumes the chain once the account permission is granted: request code 100 reopens login,
     * 505 starts the purchase, and any other code is ignored.
     */
    public final void handleLoginResult(int requestCode) {
        if (requestCode == 100) {
            openLogin();
            return;
        }
        if (requestCode == 505) {
            startPurchase();
        }
    }

    /**
     * The positive and negative listeners receive the dialog, and the positive one also gets
     * requestCode; with cancel and outside touches disabled, the user has to pick one of the two
     * buttons.
     */
    public void showPermissionDialog(int requestCode) {
        AppDialog dialogBuilder = new AppDialog(this);
        dialogBuilder.setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.permission_message_account));
        dialogBuilder.setIcon(R.drawable.icon_billing_64);
        dialogBuilder.setMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_message_need_permission));
        dialogBuilder.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_ok), new PermissionPositiveListener(this, requestCode, dialogBuilder));
        dialogBuilder.setNegativeButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_cancel), new PermissionNegativeListener(this, dialogBuilder));
        dialogBuilder.setOnDismissListener(new PermissionDismissListener(this));
        dialogBuilder.setCancelable(false);
        dialogBuilder.setCanceledOnTouchOutside(false);
        dialogBuilder.show();
    }

    /**
     * Shown after a denial; its positive button carries the settings label and requestCode, and
     * like the first dialog it cannot be dismissed by back or an outside touch.
     */
    public void showPermissionRationale(int requestCode) {
        AppDialog dialogBuilder = new AppDialog(this);
        dialogBuilder.setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.permission_message_need_account));
        dialogBuilder.setIcon(R.drawable.icon_billing_64);
        dialogBuilder.setMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_message_why_permission));
        dialogBuilder.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.permission_button_settings), new RationalePositiveListener(this, requestCode, dialogBuilder));
        dialogBuilder.setNegativeButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_cancel), new RationaleNegativeListener(this, dialogBuilder));
        dialogBuilder.setOnDismissListener(new RationaleDismissListener(this));
        dialogBuilder.setCancelable(false);
        dialogBuilder.setCanceledOnTouchOutside(false);
        dialogBuilder.show();
    }

    /**
     * Any result other than PERMISSION_GRANTED, including a denial, yields false.
     */
    public final boolean hasAccountPermission() {
        return ContextCompat.checkSelfPermission(this, "android.permission.GET_ACCOUNTS") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Launches the subscription flow for the product at purchaseIndex with request code 506, whose
     * result onActivityResult handles. If a query is running or the index is past the list, it
     * only clears purchaseInProgress; for example, index 0 with a still-empty list launches
     * nothing.
     */
    public final void startPurchase() {
        int requestCode = 506;
        
        if (queryInProgress || purchaseIndex >= inAppBeans.size()) {
            purchaseInProgress = false;
        } else {
            purchaseInProgress = true;
            InAppBean inAppBean = inAppBeans.get(purchaseIndex);
            // The login id serves as developer payload, which isCurrentSku later matches against a
            // returned purchase.
            developerPayload = loginSession.getLoginId();
            billingHelper.launchPurchaseFlow(
                    this, 
                    inAppBean.sku, 
                    "subs", 
                    requestCode, 
                    billingListener, 
                    developerPayload
            );
        }
    }

    /**
     * Start of the purchase chain: a logged-out user goes to login (code 100), a logged-in user
     * without the permission gets the dialog with code 505, and otherwise the purchase starts at
     * once.
     */
    public final void checkSubscription() {
        if (loginSession.isLoggedIn()) {
            if (ensureAccountPermission(505)) {
                startPurchase();
            }
        } else {
            openLogin();
        }
    }

    /**
     * Opens the ad screen with request code 189; when it returns, onActivityResult finishes this
     * activity.
     */
    public final void openAds() {
        Intent intent = new Intent(getApplicationContext(), AdsAdmobActivity.class);
        intent.setFlags(536870912);
        startActivityForResult(intent, 189);
    }

    /**
     * Without a billing helper, every result only shows a completion dialog. Otherwise the helper
     * sees the result first, then the request code picks the next step: 100 after login, 505 to
     * recheck the permission before buying, 506 after the purchase flow, and 189 after the ad
     * screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (billingHelper == null) {
            showResultDialog(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_message_complete_request_service), 0, new Intent());
            return;
        }

        // Results the billing helper does not consume are also passed to the superclass.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        switch (requestCode) {
            case 100:
                // A successful login continues to the permission check and the purchase; a
                // cancelled login or a missing permission clears purchaseInProgress.
                if (resultCode == RESULT_OK) {
                    if (ensureAccountPermission(505)) startPurchase();
                    else purchaseInProgress = false;
                } else purchaseInProgress = false;
                break;
            case 505:
                if (ensureAccountPermission(505)) startPurchase();
                break;
            case 506:
                // After a successful purchase, a subscription status task with mode 1 runs when
                // the session needs a sync; then the thanks screen opens and this activity
                // finishes with RESULT_OK and its own launching intent.
                if (resultCode == RESULT_OK) {
                    if (loginSession.isLoggedIn() && loginSession.needsSubscriptionSync()) {
                        new SubscriptionStatusTask(getApplicationContext(), 1).execute();
                    }
                    Intent thanksIntent = new Intent(getApplicationContext(), ThanksActivity.class);
                    thanksIntent.setFlags(536870912);
                    startActivity(thanksIntent);
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
                break;
            case 189:
                // The ad result is forwarded as RESULT_OK only when its reward extra equals
                // one_time; this activity finishes whatever the result code is.
                if (resultCode == RESULT_OK) {
                    StringBuilder debugLog = new StringBuilder();
                    debugLog.append("reward=");
                    debugLog.append("one_time");
                    Log.d("DEBUG", debugLog.toString());
                    
                    if (null != data) {
                        if ("one_time".equals(data.getStringExtra("reward"))) {
                            setResult(RESULT_OK, data);
                        }
                    }
                }
                finish();
                break;
        }
    }
    
    /**
     * Builds the plan list and buttons and starts billing setup. When the network is unavailable
     * or the device unsupported, a toast is shown and finish is called; finish only schedules the
     * close, so the rest of this method still runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            ToastUtil.makeText(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.common_error_network_connect_fail), Toast.LENGTH_SHORT).show();
            finish();
        }
        if (!NetworkUtil.isDeviceSupported(this)) {
            ToastUtil.makeText(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.error_android_os_version_not_supported), Toast.LENGTH_LONG).show();
            finish();
        }
        adsEnabled = getIntent().getBooleanExtra("is_ads_use", true);
        setContentView(R.layout.activity_subscribe);

        // Slot i of each array describes the plan shown at list position i, so all three arrays
        // need itemCount entries.
        planIcons = new int[itemCount];
        planTitles = new String[itemCount];
        planDescriptions = new String[itemCount];
        planIcons[0] = R.drawable.ic_project_24dp;
        planIcons[1] = R.drawable.ic_parser_24dp;
        planIcons[2] = R.drawable.ic_translate_24dp;
        planIcons[3] = R.drawable.ic_adjust_24dp;
        planTitles[0] = StringResolver.getInstance().getString(getApplicationContext(), R.string.subscribe_order_1_title);
        planTitles[1] = StringResolver.getInstance().getString(getApplicationContext(), R.string.subscribe_order_2_title);
        planTitles[2] = StringResolver.getInstance().getString(getApplicationContext(), R.string.subscribe_order_3_title);
        planTitles[3] = StringResolver.getInstance().getString(getApplicationContext(), R.string.subscribe_order_4_title);
        planDescriptions[0] = StringResolver.getInstance().getString(getApplicationContext(), R.string.subscribe_order_1_description);
        planDescriptions[1] = StringResolver.getInstance().getString(getApplicationContext(), R.string.subscribe_order_2_description);
        planDescriptions[2] = StringResolver.getInstance().getString(getApplicationContext(), R.string.subscribe_order_3_description);
        planDescriptions[3] = StringResolver.getInstance().getString(getApplicationContext(), R.string.subscribe_order_4_description);
        headerText = (TextView) findViewById(R.id.tv_plan_info);
        ((TextView) findViewById(R.id.tv_banner_title)).setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.subscribe_intro_title));
        ((TextView) findViewById(R.id.tv_banner_description)).setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.subscribe_intro_description));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.subscribe_toolbar_title));
        toolbar.setNavigationOnClickListener(new NavigationClickListener(this));
        planList = (RecyclerView) findViewById(R.id.rv_order_items);
        planList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
        planList.setLayoutManager(layoutManager);
        planList.setAdapter(new PlanAdapter());
        // The loading layout is shown and the empty layout hidden while billing setup runs.
        contentLayout = (LinearLayout) findViewById(R.id.layout_loading);
        emptyLayout = (LinearLayout) findViewById(R.id.layout_empty);
        billingHelper = new BillingHelper(this, AdConfig.getBillingKey());
        billingHelper.enableDebugLogging(false);
        inAppBeans = new ArrayList<>();
        contentLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        // Any exception thrown while starting billing setup closes the screen.
        try {
            billingHelper.startSetup(new BillingSetupListener(this));
        } catch (Exception e) {
            finish();
        }
        ((TextView) findViewById(R.id.btn_subscribe)).setText(R.string.subscribe_button_subscribe_label);
        findViewById(R.id.btn_subscribe).setOnClickListener(new SubscribeClickListener(this));
        // The ads button is hidden when the launching intent turned ads off; otherwise it is
        // labelled and wired to AdsClickListener.
        if (!adsEnabled) {
            findViewById(R.id.btn_ads).setVisibility(View.GONE);
        } else {
            ((Button) findViewById(R.id.btn_ads)).setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.subscribe_button_one_ad_play_label));
            findViewById(R.id.btn_ads).setOnClickListener(new AdsClickListener(this));
        }
    }
    
    @Override
    public void onDestroy() {
        // The billing helper is released before the superclass teardown, and it is skipped when
        // onCreate never created it.
        if (billingHelper != null) {
            billingHelper.dispose();
        }
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    /**
     * Only the GET_ACCOUNTS entry is examined, and only grantResults[0] is read, so a
     * single-permission request is assumed. A grant (value 0) resumes the chain through
     * handleLoginResult with the same request code; a denial shows the rationale dialog and stops
     * the loop.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (String perm : permissions) {
            if ("android.permission.GET_ACCOUNTS".equals(perm)) {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    handleLoginResult(requestCode);
                }
                else {
                    showPermissionRationale(requestCode);
                    return;
                }
            }
        }
    }
    
    /**
     * Reports a screen view under this class's simple name each time the screen comes to the
     * front.
     */
    @Override
    public void onResume() {
        super.onResume();
        tracker.setScreenName(SubscribeActivity.class.getSimpleName().toString());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    /**
     * Login is started with request code 100, so onActivityResult continues to the permission
     * check after a successful login.
     */
    public final void openLogin() {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.setFlags(536870912);
        startActivityForResult(intent, 100);
    }
    
    /**
     * Adapter over the parallel plan arrays; it always shows itemCount rows and binds position i
     * to slot i of each array.
     */
    public class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.PlanViewHolder> {
        
        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public void onBindViewHolder(PlanViewHolder holder, int position) {
            holder.iconView.setImageResource(planIcons[position]);
            holder.titleView.setText(planTitles[position]);
            holder.descriptionView.setText(planDescriptions[position]);
        }

        @Override
        public PlanAdapter.PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PlanViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.plan_list_item, parent, false));
        }
        
        /**
         * Holds the icon, title and description views of one inflated plan row, looked up once
         * when the holder is created.
         */
        public class PlanViewHolder extends RecyclerView.ViewHolder {
            
            public ImageView iconView;
            public TextView titleView;
            public TextView descriptionView;
            
            public PlanViewHolder(View itemView) {
                super(itemView);
                iconView = (ImageView) itemView.findViewById(R.id.iv_order_icon);
                titleView = (TextView) itemView.findViewById(R.id.tv_order_title);
                descriptionView = (TextView) itemView.findViewById(R.id.tv_order_description);
            }
        }
    }
    
    /**
     * Verifies the purchase held in purchaseInfo with the server in the background and registers
     * itself through addTask when it is built. doWork sends the order id, token, login and session
     * ids, the item type subscription, the sku and the purchase time formatted as yyyyMMddHHmmss.
     * A failure, or any reply other than the literal subcribe, clears purchaseInfo.
     */
    public class PurchaseVerifyTask extends ProgressTask {
        public String responseBody;
        
        public PurchaseVerifyTask(Context context) {
            super(context);
            addTask(this);
        }
        
        @Override
        public void onSuccess() {
            if (null == responseBody || !"subcribe".equals(responseBody)) {
                purchaseInfo.clear();
            }
        }
        
        @Override
        public void onFailure(String error) {
            purchaseInfo.clear();
        }
        
        @Override
        public void doWork() {
            ServerApi serverApi = new ServerApi();
            HashMap<String, String> subscriptionData = new HashMap<>();
            subscriptionData.put("order_id", purchaseInfo.getOrderId());
            subscriptionData.put("token", purchaseInfo.getToken());
            subscriptionData.put("login_id", loginSession.getLoginId());
            subscriptionData.put("session_id", loginSession.getSessionId());
            subscriptionData.put("item_type", "subscription");
            subscriptionData.put("sku", purchaseInfo.getSku());
            subscriptionData.put("purchase_time", new DateFormatter().format(purchaseInfo.getPurchaseTime(), "yyyyMMddHHmmss"));
            responseBody = serverApi.verifyPurchase(subscriptionData);
        }

    }
    
    /**
     * Asks the server for the subscription status of the current login and session, passing mode
     * through unchanged; onActivityResult creates it with mode 1 after a successful purchase.
     */
    public class SubscriptionStatusTask extends ProgressTask {
        public String responseBody = null;
        public int mode;
        
        public SubscriptionStatusTask(Context context, int mode) {
            super(context);
            addTask(this);
            this.mode = mode;
        }
        
        @Override
        public void onSuccess() {
            "success".equals(responseBody);
        }
        
        @Override
        public void onFailure(String errorMessage) {
        }
        
        @Override
        public void doWork() {
            ServerApi serverApi = new ServerApi();
            HashMap<String, String> sessionInfo = new HashMap<>();
            sessionInfo.put("login_id", loginSession.getLoginId());
            sessionInfo.put("session_id", loginSession.getSessionId());
            responseBody = serverApi.getSubscriptionStatus(sessionInfo, mode);
        }
    }

}
