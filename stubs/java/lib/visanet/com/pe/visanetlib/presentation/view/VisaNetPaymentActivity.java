// Stand-in for the VisaNet payment screen (the payment server can't be had): it shows the amount
// and a Pay button that always answers unpaid (not OK, extra "keyError"); a back press ends it
// with no data.
package lib.visanet.com.pe.visanetlib.presentation.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Map;
import lib.visanet.com.pe.visanetlib.presentation.custom.VisaNetViewAuthorizationCustom;
import org.json.JSONException;
import org.json.JSONObject;

public class VisaNetPaymentActivity extends Activity {
    public static final String EXTRA_DATA = "visanet.data";
    public static final String EXTRA_CUSTOM = "visanet.custom";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<?, ?> data = (Map<?, ?>) getIntent().getSerializableExtra(EXTRA_DATA);
        VisaNetViewAuthorizationCustom custom =
                (VisaNetViewAuthorizationCustom) getIntent().getSerializableExtra(EXTRA_CUSTOM);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView amount = new TextView(this);
        amount.setText(data.get("merchant") + " " + data.get("amount"));
        layout.addView(amount);
        Button pay = new Button(this);
        pay.setId(android.R.id.button1);
        pay.setText("Pay");
        if (custom != null && custom.getButtonColorMerchant() != 0) {
            pay.setBackgroundColor(getResources().getColor(custom.getButtonColorMerchant(), getTheme()));
        }
        pay.setOnClickListener(v -> answerUnpaid(data));
        layout.addView(pay);
        setContentView(layout);
    }

    private void answerUnpaid(Map<?, ?> data) {
        JSONObject error = new JSONObject();
        try {
            error.put("errorCode", 400);
            error.put("errorMessage", "Not authorized: no payment service reached");
            error.put("purchaseNumber", data.get("purchaseNumber"));
            error.put("amount", data.get("amount"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        setResult(RESULT_CANCELED, new Intent().putExtra("keyError", error.toString()));
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
