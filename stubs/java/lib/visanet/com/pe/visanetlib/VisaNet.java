// Stand-in for the VisaNet payment library (the library and its payment server aren't served):
// authorization starts its payment screen for a result, as the library does.
package lib.visanet.com.pe.visanetlib;

import android.app.Activity;
import android.content.Intent;
import java.util.HashMap;
import java.util.Map;
import lib.visanet.com.pe.visanetlib.presentation.custom.VisaNetViewAuthorizationCustom;
import lib.visanet.com.pe.visanetlib.presentation.view.VisaNetPaymentActivity;

public class VisaNet {
    public static final int VISANET_AUTHORIZATION = 58937;

    public static void authorization(Activity activity, Map<String, Object> data,
                                     VisaNetViewAuthorizationCustom custom) {
        Intent intent = new Intent(activity, VisaNetPaymentActivity.class);
        intent.putExtra(VisaNetPaymentActivity.EXTRA_DATA, new HashMap<>(data));
        intent.putExtra(VisaNetPaymentActivity.EXTRA_CUSTOM, custom);
        activity.startActivityForResult(intent, VISANET_AUTHORIZATION);
    }
}
