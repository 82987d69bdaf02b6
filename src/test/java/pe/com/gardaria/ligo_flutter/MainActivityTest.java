/*
 * Plays the Dart side of MainActivity's Flutter method channels under Robolectric through the
 * engine's DartExecutor. Each call's reply is read after idling the main looper. Messages
 * MainActivity sends back to Dart are read from the executor's parallel lists of channels and
 * calls. The tests cover the string channel, creating a CustomerIO profile from a pipe-separated
 * argument, and the payment channel: the screen it starts for result, the data it passes, and how
 * each kind of result reaches Dart on the response channel.
 */
package pe.com.gardaria.ligo_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.google.firebase.messaging.FirebaseMessaging;
import io.customer.sdk.CustomerIO;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import lib.visanet.com.pe.visanetlib.presentation.view.VisaNetPaymentActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Pipe-separated payment argument. The amount is the second field, the %s slot takes the user
     * token (0 sends no userToken key), and the last field becomes mdd entry 32.
     */
    private static final String PAYMENT = "tok|118.0|https://pay.example/api|m1|p42|host|pin|%s|Ana|ana@example.com|a|b|c";

    private MainActivity main;
    private DartExecutor dart;

    @Before
    public void start() {
        // A fresh activity, and with it the engine whose executor records calls and sends, for
        // each test.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = main.getFlutterEngine().getDartExecutor();
    }

    /**
     * Returns "success:<result>", "error:<message>" or "notImplemented", or null when the handler
     * never answers, as pay and deleteUser show.
     */
    private String call(String channel, String method, Object arguments) {
        String[] reply = {null};
        dart.callFromDart(channel, method, arguments, new MethodChannel.Result() {
            public void success(Object result) { reply[0] = "success:" + result; }
            public void error(String code, String message, Object details) { reply[0] = "error:" + message; }
            public void notImplemented() { reply[0] = "notImplemented"; }
        });
        // Idling the main looper runs any work the call posted, so the reply is complete when
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    /**
     * Asserts that the most recent send went to the given channel and returns its call, looked up
     * at the same index in the parallel call list.
     */
    private MethodCall lastSentOn(String channel) {
        List<String> channels = dart.getSentChannels();
        assertEquals(channel, channels.get(channels.size() - 1));
        return dart.getSentToDart().get(channels.size() - 1);
    }

    @Test
    public void sendStringShowsTheArgumentAndRepliesOnlyToItsMethod() {
        assertEquals("success:Hello from Kotling",
                call("flutter.sendString", "callSendStringFun", Collections.singletonMap("arg", "hola")));
        // The argument is shown as a toast; any other method on this channel is not implemented.
        assertEquals("hola", ShadowToast.getTextOfLatestToast());
        assertEquals("notImplemented", call("flutter.sendString", "other", null));
    }

    @Test
    public void createUserIdentifiesTheProfileAndRegistersThePushToken() {
        // The first field becomes the profile identifier and the reply, and the profile gets seven
        // traits. The second field is stored as cell, the fourth as last_name and the fifth as
        // from_address.
        assertEquals("success:7", call("samples.flutter.dev/costumer_io", "createUser", "7|999888777|Ana|Lopez|ana@x.pe"));
        CustomerIO cio = CustomerIO.instance();
        assertEquals("7", cio.getProfileIdentifier());
        Map<String, Object> traits = cio.getProfileAttributes();
        assertEquals(7, traits.size());
        assertEquals("999888777", traits.get("cell"));
        assertEquals("ana@x.pe", traits.get("from_address"));
        assertEquals("Lopez", traits.get("last_name"));
        // The registered device token must be the one FirebaseMessaging hands out.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), cio.getRegisteredDeviceToken());

        // A two-field argument fails when the third field is read, and the exception text comes
        // back as an error reply. The profile from the first call is kept.
        assertEquals("error:java.lang.IndexOutOfBoundsException: Index 2 out of bounds for length 2",
                call("samples.flutter.dev/costumer_io", "createUser", "8|999"));
        assertEquals("7", cio.getProfileIdentifier());
        // deleteUser never replies, so the helper returns null.
        assertNull(call("samples.flutter.dev/costumer_io", "deleteUser", "7|1|a|b|c"));
    }

    @Test
    public void paymentStartsTheScreenAndSendsItsUnpaidAnswer() {
        // pay gives no reply; it starts the payment screen for result instead.
        assertNull(call("samples.flutter.dev/battery", "pay", String.format(PAYMENT, "0")));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(58937, started.requestCode);
        Map<?, ?> data = (Map<?, ?>) started.intent.getSerializableExtra(VisaNetPaymentActivity.EXTRA_DATA);
        // The amount arrives as a number, the last argument field as mdd entry 32, and with token
        // 0 no userToken key is present.
        assertEquals(118.0, data.get("amount"));
        assertEquals("c", ((Map<?, ?>) data.get("mdd")).get("32"));
        assertFalse(data.containsKey("userToken"));

        // Clicking button1 ends the screen. Its code and data are fed back to MainActivity, which
        // must forward them as keyError carrying the screen's keyError extra.
        Activity screen = Robolectric.buildActivity(VisaNetPaymentActivity.class, started.intent).setup().get();
        screen.findViewById(android.R.id.button1).performClick();
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        MethodCall sent = lastSentOn("samples.flutter.dev/resp");
        assertEquals("keyError", sent.method);
        assertEquals(shadowOf(screen).getResultIntent().getStringExtra("keyError"), sent.arguments);

        call("samples.flutter.dev/battery", "pay", String.format(PAYMENT, "u-9"));
        data = (Map<?, ?>) shadowOf(main).getNextStartedActivityForResult().intent
                .getSerializableExtra(VisaNetPaymentActivity.EXTRA_DATA);
        assertEquals("u-9", data.get("userToken"));

        // A non-numeric amount fails when parsed, before any screen is started.
        assertEquals("error:java.lang.NumberFormatException: For input string: \"abc\"",
                call("samples.flutter.dev/battery", "pay", String.format(PAYMENT, "0").replace("118.0", "abc")));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void paymentResultsReachDartAsSuccessErrorOrCancel() {
        call("samples.flutter.dev/battery", "pay", String.format(PAYMENT, "0"));
        Intent payment = shadowOf(main).getNextStartedActivityForResult().intent;

        // RESULT_OK forwards the keySuccess extra as a keySuccess call.
        shadowOf(main).receiveResult(payment, Activity.RESULT_OK, new Intent().putExtra("keySuccess", "{\"paid\":1}"));
        assertEquals("keySuccess", lastSentOn("samples.flutter.dev/resp").method);
        assertEquals("{\"paid\":1}", lastSentOn("samples.flutter.dev/resp").arguments);

        // RESULT_CANCELED with no keyError extra still sends keyError, with an empty string.
        shadowOf(main).receiveResult(payment, Activity.RESULT_CANCELED, new Intent());
        assertEquals("keyError", lastSentOn("samples.flutter.dev/resp").method);
        assertEquals("", lastSentOn("samples.flutter.dev/resp").arguments);

        Activity screen = Robolectric.buildActivity(VisaNetPaymentActivity.class, payment).setup().get();
        // Pressing back on the screen leads to a cancel call instead of keyError.
        screen.onBackPressed();
        shadowOf(main).receiveResult(payment, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("cancel", lastSentOn("samples.flutter.dev/resp").method);

        // A result from the same screen class under request code 7 must send nothing to Dart.
        int sent = dart.getSentToDart().size();
        main.startActivityForResult(new Intent(main, VisaNetPaymentActivity.class), 7);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("keySuccess", "x"));
        assertEquals("another screen's result is no payment's", sent, dart.getSentToDart().size());
    }
}
