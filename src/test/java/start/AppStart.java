package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import io.customer.sdk.CustomerIO;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import lib.visanet.com.pe.visanetlib.presentation.view.VisaNetPaymentActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import pe.com.gardaria.ligo_flutter.MainActivity;

/**
 * Starts MainActivity under Robolectric and plays the Dart side from the file named by -Dcalls:
 * one call a line, "channel method argument". Not a test: the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private MainActivity main;
    private DartExecutor dart;
    private int sentShown;
    private int toastsShown;
    private String customerShown = "";

    @Test
    public void start() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = main.getFlutterEngine().getDartExecutor();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] part = line.trim().split(" ", 3);
            System.out.println("> " + line.trim());
            String[] reply = {"no reply"};
            dart.callFromDart(part[0], part.length > 1 ? part[1] : "", part.length > 2 ? argument(part[2]) : null,
                    new MethodChannel.Result() {
                        public void success(Object result) { reply[0] = "success: " + result; }
                        public void error(String code, String message, Object details) {
                            reply[0] = "error: " + code + " " + message;
                        }
                        public void notImplemented() { reply[0] = "notImplemented"; }
                    });
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("  reply " + reply[0]);
            printEffects();
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
                System.out.println("  screen started: " + started.intent.getComponent().getClassName()
                        + " request " + started.requestCode + " " + extras(started.intent));
                runScreen(started.intent);
                printEffects();
            }
        }
    }

    /** Runs a started screen to its end and hands its result back to MainActivity, as Android does. */
    private void runScreen(Intent intent) throws Exception {
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        if (screen instanceof VisaNetPaymentActivity) {
            screen.findViewById(android.R.id.button1).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(screen);
        System.out.println("  screen result: " + shadow.getResultCode() + " " + extras(shadow.getResultIntent()));
        shadowOf(main).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void printEffects() {
        for (; sentShown < dart.getSentToDart().size(); sentShown++) {
            System.out.println("  to Dart: " + dart.getSentChannels().get(sentShown) + " "
                    + dart.getSentToDart().get(sentShown).method + " " + dart.getSentToDart().get(sentShown).arguments);
        }
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        CustomerIO cio = CustomerIO.instance();
        String customer = cio.getProfileIdentifier() + " " + cio.getProfileAttributes() + " device token "
                + cio.getRegisteredDeviceToken();
        if (cio.getProfileIdentifier() != null && !customer.equals(customerShown)) {
            customerShown = customer;
            System.out.println("  customer.io profile " + customer);
        }
    }

    private static String extras(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        StringBuilder text = new StringBuilder("{");
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(extras.get(key));
            }
        }
        return text.append('}').toString();
    }

    private static Object argument(String text) throws Exception {
        if (text.startsWith("{")) {
            JSONObject json = new JSONObject(text);
            Map<String, Object> map = new java.util.HashMap<>();
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.get(key));
            }
            return map;
        }
        return text.equals("true") || text.equals("false") ? Boolean.valueOf(text) : text;
    }
}
