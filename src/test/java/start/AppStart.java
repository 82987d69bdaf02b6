/*
 * Replays a scripted Dart side against MainActivity under Robolectric and prints what follows each
 * call: the reply, messages sent to Dart, toasts, the CustomerIO profile and each screen started
 * for result. Before the activity starts, it registers a back and a front camera, grants the
 * camera permission and sets the clock to wall time. Each started screen is run to its end, and
 * its result is handed back before the next one is taken. The payment screen is ended by a button
 * click; the face widget is fed camera frames from the image named in the call's argument. The
 * counters make each print show only what is new.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import com.zaldedor.evdanix.Widget;
import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import io.customer.sdk.CustomerIO;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import javax.imageio.ImageIO;
import lib.visanet.com.pe.visanetlib.presentation.view.VisaNetPaymentActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import pe.com.gardaria.ligo_flutter.MainActivity;

/**
 * Starts MainActivity under Robolectric and plays the Dart side from the file named by -Dcalls:
 * one call a line, "channel method argument". Not a test: the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zaldedor.fphiwidgetcore", shadows = {ShadowYuvImage.class, ShadowMatrixBitmap.class})
public class AppStart {
    private MainActivity main;
    private DartExecutor dart;
    // How many sends to Dart and toasts have already been printed; printEffects continues from
    // there.
    private int sentShown;
    private int toastsShown;
    // Last printed profile line, so an unchanged profile is not printed again.
    private String customerShown = "";
    // Argument of the current call, read by runScreen to find the face widget's image.
    private Object callArgument;

    @Test
    public void start() throws Exception {
        // Camera 0 faces back mounted at 90°, and camera 1 faces front at 270°.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo camera = new Camera.CameraInfo();
            camera.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            camera.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, camera);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Moves the shadow clock to the wall time before the activity starts.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = main.getFlutterEngine().getDartExecutor();
        // Defaults to calls.txt in the working directory; blank lines and lines starting with #
        // are skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // Splits into at most three parts, so the argument may contain spaces. A missing
            // method becomes the empty string and a missing argument null.
            String[] part = line.trim().split(" ", 3);
            System.out.println("> " + line.trim());
            // Stays "no reply" for handlers that never answer, such as pay.
            String[] reply = {"no reply"};
            callArgument = part.length > 2 ? argument(part[2]) : null;
            dart.callFromDart(part[0], part.length > 1 ? part[1] : "", callArgument,
                    new MethodChannel.Result() {
                        public void success(Object result) { reply[0] = "success: " + shorten(result); }
                        public void error(String code, String message, Object details) {
                            reply[0] = "error: " + code + " " + message;
                        }
                        public void notImplemented() { reply[0] = "notImplemented"; }
                    });
            shadowOf(Looper.getMainLooper()).idle();
            String replied = reply[0];
            System.out.println("  reply " + replied);
            printEffects();
            ShadowActivity.IntentForResult started;
            // Drains every screen started for result, including one started while the previous one
            // ran; a reply that arrives only after a screen ends is printed then.
            while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
                System.out.println("  screen started: " + started.intent.getComponent().getClassName()
                        + " request " + started.requestCode + " " + extras(started.intent));
                runScreen(started.intent);
                printEffects();
                if (!reply[0].equals(replied)) {
                    System.out.println("  reply " + (replied = reply[0]));
                }
            }
        }
    }

    /** Runs a started screen to its end and hands its result back to MainActivity, as Android does. */
    private void runScreen(Intent intent) throws Exception {
        // Builds the activity class named by the intent's component and runs it through setup with
        // that intent.
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        if (screen instanceof VisaNetPaymentActivity) {
            screen.findViewById(android.R.id.button1).performClick();
        } else if (screen instanceof Widget) {
            // The call's argument must be a map with an image key, as argument() builds from a
            // JSON object; otherwise this cast or lookup fails.
            playCamera((Widget) screen, ((Map<?, ?>) callArgument).get("image").toString());
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(screen);
        System.out.println("  screen result: " + shadow.getResultCode() + " " + extras(shadow.getResultIntent()));
        // Hands back the code and data as Android would on finish, then idles so MainActivity's
        // result handling completes.
        shadowOf(main).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void printEffects() {
        // Prints only the sends added since the last call, walking the parallel channel and call
        // lists.
        for (; sentShown < dart.getSentToDart().size(); sentShown++) {
            System.out.println("  to Dart: " + dart.getSentChannels().get(sentShown) + " "
                    + dart.getSentToDart().get(sentShown).method + " " + shorten(dart.getSentToDart().get(sentShown).arguments));
        }
        // Only the latest toast text is available, so if several toasts appeared since the last
        // print, only the last one is shown.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        CustomerIO cio = CustomerIO.instance();
        String customer = cio.getProfileIdentifier() + " " + cio.getProfileAttributes() + " device token "
                + cio.getRegisteredDeviceToken();
        // Skipped until a profile is identified; after that, printed only when the identifier,
        // traits or token change.
        if (cio.getProfileIdentifier() != null && !customer.equals(customerShown)) {
            customerShown = customer;
            System.out.println("  customer.io profile " + customer);
        }
    }

    /** The face widget's camera: frames made from the image file, 200 ms apart on the widget's clock, until it finishes. */
    private void playCamera(Widget widget, String image) throws Exception {
        java.awt.image.BufferedImage picture = ImageIO.read(new java.io.File(image));
        FPhiWidgetPreview preview = ReflectionHelpers.getField(widget, "mPreview");
        // At most 200 frames, i.e. 40 s on the widget's 200 ms clock steps, stopping once the
        // widget finishes.
        for (int i = 0; i < 200 && !widget.isFinishing(); i++) {
            Camera camera = ReflectionHelpers.getField(widget, "camera");
            // The picture is converted to NV21 at the preview's size and camera rotation.
            shadowOf(camera).invokePreviewCallback(FaceStart.nv21(picture, preview.mPreviewSize, preview.rotationCamera));
            // Waits up to 2000 one-millisecond sleeps for the extraction thread and liveness
            // processing to finish, so frames are not fed faster than the preview handles them.
            for (int wait = 0; wait < 2000 && (preview.threadExtractingImage != null || preview.livenessProcessing); wait++) {
                Thread.sleep(1);
            }
            // Advances the main looper's clock by 200 ms and runs what falls due; this is the
            // frame spacing the widget sees.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            printEffects();
        }
    }

    /** Long texts (Base64 templates and images) as their start and length. */
    private static String shorten(Object value) {
        String text = String.valueOf(value);
        // Maps are printed with sorted keys and each value shortened, so a long Base64 value
        // inside a map is cut too.
        if (value instanceof Map) {
            Map<Object, Object> shown = new java.util.TreeMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> shown.put(key, shorten(item)));
            return shown.toString();
        }
        // Texts over 80 characters keep their first 40: a 5000-character template prints as those
        // 40 followed by "... (5000 chars)".
        return text.length() > 80 ? text.substring(0, 40) + "... (" + text.length() + " chars)" : text;
    }

    private static String extras(Intent intent) {
        // A null intent, or one without extras, prints as {}.
        Bundle extras = intent == null ? null : intent.getExtras();
        StringBuilder text = new StringBuilder("{");
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(extras.get(key));
            }
        }
        return text.append('}').toString();
    }

    // Text starting with { becomes a HashMap of the JSON object's top-level keys, with values left
    // as the JSON parser returns them. The texts true and false become Booleans, and anything
    // else, numbers included, stays a string.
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
