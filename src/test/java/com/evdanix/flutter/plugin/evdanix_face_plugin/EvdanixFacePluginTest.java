/*
 * Drives the plug-in's method channel from the Dart side inside Robolectric. Each call goes
 * through the running MainActivity's Flutter engine, and the main looper is idled so that any
 * reply is already recorded when call returns. startCapture is followed through the widget
 * Activity it launches, which is fed synthetic NV21 frames until it finishes; its result is then
 * handed back to MainActivity so the pending reply completes. Messages the plug-in pushes to Dart
 * are read back from the executor's log of sent messages. Before each test, two fake cameras are
 * registered and the camera permission is granted.
 */
package com.evdanix.flutter.plugin.evdanix_face_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Base64;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zaldedor.evdanix.Widget;
import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.fphiwidgetcore.WidgetConfiguration;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntBinaryOperator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import pe.com.gardaria.ligo_flutter.MainActivity;
import start.ShadowMatrixBitmap;
import start.ShadowYuvImage;

/** The plug-in's three methods through MainActivity, the plug-in and the face widget as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zaldedor.fphiwidgetcore", shadows = {ShadowYuvImage.class, ShadowMatrixBitmap.class})
public class EvdanixFacePluginTest {
    // Channel the plug-in listens on; sent() filters the executor's log by it because the log
    // records messages on every channel.
    private static final String CHANNEL = "evdanix_face_plugin";
    /** A face-like frame: a pattern symmetric about the centre. */
    private static final IntBinaryOperator PHOTO = (x, y) -> 90 + 80 * ((Math.abs(x - 320) / 12 + Math.abs(y - 240) / 12) % 2);

    private MainActivity main;
    private DartExecutor dart;

    @Before
    public void start() {
        // Registers the back camera as id 0 and the front camera as id 1; the QR test later tells
        // them apart by the last opened id.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        // Granted before MainActivity is built, so the widget it starts finds the camera
        // permission already given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With invalid data disallowed, BitmapFactory returns null for bytes that are not a real
        // image, so a non-null decode of the best image shows it is an encoded picture.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = main.getFlutterEngine().getDartExecutor();
    }

    /** The reply, as "success", "error:code" or "notImplemented" and the value; null until one comes. */
    private Object[] call(String method, Object arguments) {
        // An array so the anonymous Result can write into it; both slots stay null if no reply
        // arrives while the looper is idled.
        Object[] reply = {null, null};
        dart.callFromDart(CHANNEL, method, arguments, new MethodChannel.Result() {
            public void success(Object result) { reply[0] = "success"; reply[1] = result; }
            public void error(String code, String message, Object details) { reply[0] = "error:" + code; }
            public void notImplemented() { reply[0] = "notImplemented"; }
        });
        // Runs posted main-thread work, so a direct reply is already in place; startCapture
        // replies only after the widget's result is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** The arguments sent to Dart by the plug-in with this method, in order. */
    private List<Object> sent(String method) {
        List<Object> found = new ArrayList<>();
        // The sent-channel list and the sent-message list are indexed in step, so the same i pairs
        // each channel with its message.
        for (int i = 0; i < dart.getSentToDart().size(); i++) {
            if (dart.getSentChannels().get(i).equals(CHANNEL) && dart.getSentToDart().get(i).method.equals(method)) {
                found.add(dart.getSentToDart().get(i).arguments);
            }
        }
        return found;
    }

    /** startCapture; runs the started widget on frames of the given luma (640x480) and hands its result back. */
    private Map<?, ?> capture(boolean qrMode, IntBinaryOperator luma) throws Exception {
        Map<String, Object> conf = new HashMap<>();
        conf.put("resourcesPath", "face_widget.zip");
        conf.put("qrMode", qrMode);
        // No reply yet: startCapture answers only once the launched widget hands back its result.
        Object[] reply = call("startCapture", conf);
        assertNull(reply[0]);
        // The widget Activity the plug-in launched; its configuration must carry both listener
        // class names and the QR flag given in the call.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        WidgetConfiguration sent = started.intent.getParcelableExtra("configuration");
        assertEquals(EvdanixFaceEventListener.class.getName(), sent.getIFPhiWidgetEventListener_classname());
        assertEquals(EvdanixFaceEventQRListener.class.getName(), sent.getIFPhiWidgetQR_classname());
        assertEquals(qrMode, sent.getQRFlag());

        // Builds the widget from the exact intent the plug-in launched, so it reads the same
        // configuration.
        Widget widget = Robolectric.buildActivity(Widget.class, started.intent).setup().get();
        FPhiWidgetPreview preview = ReflectionHelpers.getField(widget, "mPreview");
        // At most 200 frames; the loop stops as soon as the widget finishes.
        for (int i = 0; i < 200 && !widget.isFinishing(); i++) {
            // Read again on every frame because the QR flow releases one camera and opens another.
            Camera camera = ReflectionHelpers.getField(widget, "camera");
            // NV21 size is a full luma plane of w*h bytes plus interleaved chroma of half that; at
            // 640x480 that is 307200 + 153600 = 460800 bytes.
            int w = preview.mPreviewSize.width, h = preview.mPreviewSize.height;
            byte[] frame = new byte[w * h * 3 / 2];
            // Chroma at 128 is neutral, so only the luma written below carries the picture.
            java.util.Arrays.fill(frame, (byte) 128);
            // p % w and p / w turn the flat luma index into x and y; at w = 640, p = 1281 gives x
            // = 1, y = 2.
            for (int p = 0; p < w * h; p++) {
                frame[p] = (byte) luma.applyAsInt(p % w, p / w);
            }
            shadowOf(camera).invokePreviewCallback(frame);
            // Waits about 2 s at most for the widget's extraction thread or liveness work to
            // finish with the frame before the clock moves on.
            for (int wait = 0; wait < 2000 && (preview.threadExtractingImage != null || preview.livenessProcessing); wait++) {
                Thread.sleep(1);
            }
            // Advances the main looper's clock 200 ms per frame so that the widget's timed states
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(widget.isFinishing());
        // Delivers the widget's result code and intent to MainActivity as Android would; this
        // completes the pending startCapture reply.
        shadowOf(main).receiveResult(started.intent, shadowOf(widget).getResultCode(), shadowOf(widget).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("success", reply[0]);
        return (Map<?, ?>) reply[1];
    }

    @Test
    public void startCaptureRepliesWithTheTemplateAndBestImagesAndSendsTheEvents() throws Exception {
        // A non-QR capture of the symmetric frames must end with a created template, a best image
        // and the events.
        Map<?, ?> result = capture(false, PHOTO);
        assertEquals(Activity.RESULT_OK, result.get("resultCode"));
        assertNull(result.get("errorType"));
        assertEquals("TemplateCreated", result.get("finalDiagnostic"));
        // Base64 without line wrapping; the raw template must decode to at least one byte.
        assertTrue(Base64.decode((String) result.get("templateRaw"), Base64.NO_WRAP).length > 0);
        byte[] best = Base64.decode((String) result.get("bestImage"), Base64.NO_WRAP);
        assertNotNull(BitmapFactory.decodeByteArray(best, 0, best.length));
        assertNotNull(result.get("bestImageCropped"));
        assertNull(result.get("qrData"));
        // Events reach Dart as JSON text, so the check looks for the extracting state change
        // inside each string.
        assertTrue(sent("onEvent").stream().anyMatch(e -> e.toString().contains("\"type\":\"StateChange\",\"info\":\"UCExtracting\"")));
    }

    @Test
    public void setQRValidDecidesWhetherTheQRCaptureRepliesItsDataOrTimesOut() throws Exception {
        // A 300x300 QR code placed at x 170..469 and y 90..389, centred in 640x480 since
        // (640-300)/2 = 170 and (480-300)/2 = 90; dark modules are 0 and everything else is white
        // (255).
        BitMatrix qr = new QRCodeWriter().encode("ID-4711 Ana Lopez", BarcodeFormat.QR_CODE, 300, 300);
        IntBinaryOperator qrFrame = (x, y) -> x >= 170 && x < 470 && y >= 90 && y < 390 && qr.get(x - 170, y - 90) ? 0 : 255;

        // Set before the capture; with true, the QR listener accepts the code the widget reads.
        assertEquals("success", call("setQRValid", true)[0]);
        // The back camera (id 0) sees the QR code, and after the switch the front camera (id 1)
        // sees the face pattern.
        Map<?, ?> result = capture(true, (x, y) -> ShadowCamera.getLastOpenedCameraId() == 0 ? qrFrame.applyAsInt(x, y) : PHOTO.applyAsInt(x, y));
        assertEquals(Activity.RESULT_OK, result.get("resultCode"));
        assertEquals("ID-4711 Ana Lopez", result.get("qrData"));
        // The accepted content is pushed to Dart through onQR as a JSON object.
        assertEquals("{\"content\":\"ID-4711 Ana Lopez\"}", sent("onQR").get(0));

        // With the code refused, only QR frames are fed, so the capture runs until it times out
        // and is canceled.
        call("setQRValid", false);
        result = capture(true, qrFrame);
        assertEquals(Activity.RESULT_CANCELED, result.get("resultCode"));
        assertEquals("Timeout", result.get("errorType"));
        assertNull(result.get("qrData"));
    }

    @Test
    public void templateRawFromImageMakesABase64TemplateAndRefusesText() {
        // png(4, 5) and png(2, 1) make different gradients, so their templates must differ.
        byte[] first = png(4, 5);
        // A data URL prefix is accepted here; the next call sends bare Base64.
        Object[] reply = call("templateRawFromImage", "data:image/png;base64," + Base64.encodeToString(first, Base64.NO_WRAP));
        assertEquals("success", reply[0]);
        byte[] template = Base64.decode((String) reply[1], Base64.NO_WRAP);
        assertTrue(template.length > 0);
        // The template must be something other than the PNG bytes passed back unchanged.
        assertFalse(Arrays.equals(first, template));
        // Another image gives another template.
        Object[] other = call("templateRawFromImage", Base64.encodeToString(png(2, 1), Base64.NO_WRAP));
        assertFalse(Arrays.equals(template, Base64.decode((String) other[1], Base64.NO_WRAP)));

        // A plain string that is not an image is refused with the notAnImage error code.
        assertEquals("error:notAnImage", call("templateRawFromImage", "no image here")[0]);
    }

    // 64x48 PNG whose red rises by the first step per column, green by the second per row, with
    // blue fixed at 128; with steps 4 and 5, red reaches 252 at x = 63 and green 235 at y = 47.
    private static byte[] png(int red, int green) {
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                image.setPixel(x, y, Color.rgb(x * red, y * green, 128));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect here.
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }
}
