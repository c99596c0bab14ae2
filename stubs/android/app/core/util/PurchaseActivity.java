package app.core.util;

// Stand-in for the store's purchase screen (billing is not rebuilt here): it closes at once,
// unpaid (RESULT_CANCELED), unless a test has set a purchase through BillingHelper.

import android.app.Activity;
import android.os.Bundle;

public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(BillingHelper.hasTestPurchase() ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
