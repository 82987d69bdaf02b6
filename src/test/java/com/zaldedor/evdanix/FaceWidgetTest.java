/*
 * Runs the face capture Activity end to end in Robolectric. start() builds it from a
 * WidgetConfiguration intent; play() feeds its camera shadow synthetic NV21 frames, waits for the
 * widget's worker, advances the main looper and draws the window; result() checks that it finished
 * and reads its WidgetResult. A static events list, cleared before each test, collects what the
 * Events listener receives; the widget creates that listener from its class name. Two fake cameras
 * are registered before every test, back as id 0 and front as id 1. The last few tests call
 * easing, parcel and resource classes directly.
 */
package com.zaldedor.evdanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zaldedor.fphiwidgetcore.Easing;
import com.zaldedor.fphiwidgetcore.ExtractionConfig;
import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.fphiwidgetcore.IFPhiWidgetEventListener;
import com.zaldedor.fphiwidgetcore.IFPhiWidgetQR;
import com.zaldedor.fphiwidgetcore.WidgetConfiguration;
import com.zaldedor.fphiwidgetcore.WidgetExceptionType;
import com.zaldedor.fphiwidgetcore.WidgetResourceManager;
import com.zaldedor.fphiwidgetcore.WidgetResult;
import com.zaldedor.sdk.extractor.FinalDiagnostic;
import com.zaldedor.sdk.extractor.ImageQualityFilter;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * The face widget's jobs, each through the Activity as Robolectric starts it, its camera fed NV21
 * frames made here, and a few faults of classes the widget uses, called directly. The widget's
 * package is instrumented so that it reads Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zaldedor.fphiwidgetcore")
public class FaceWidgetTest {
    /**
     * Static because the widget creates its own listener from the class name, so events reach the
     * test only through this shared list.
     */
    static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private static final String QR_TEXT = "ID-4711";
    /**
     * Bytes in one 640x480 NV21 frame: 307200 luma plus 153600 chroma, 460800 in all.
     */
    private static final int FRAME = 640 * 480 * 3 / 2;

    /**
     * Named by class in the configuration; each event is stored as its type and info joined by a
     * space, for example "StateChange UCExtracting".
     */
    public static class Events implements IFPhiWidgetEventListener {
        public void onEvent(long timestamp, String type, String info) {
            events.add(type + " " + info);
        }
    }

    /**
     * Accepts every code the widget reads.
     */
    public static class AcceptQR implements IFPhiWidgetQR {
        public boolean isValidQR(String content) {
            return true;
        }
    }

    /**
     * Refuses every code, so the QR step never passes and the capture runs until it times out.
     */
    public static class RefuseQR implements IFPhiWidgetQR {
        public boolean isValidQR(String content) {
            return false;
        }
    }

    private Widget widget;
    private FPhiWidgetPreview preview;
    /**
     * Offscreen 480x800 target that the window is drawn into after each frame, so the drawing code
     * runs too.
     */
    private final Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);

    @Before
    public void cameras() {
        // The list is shared across tests, so it is emptied here to keep earlier tests' events
        // out.
        events.clear();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // Legacy graphics write no JPEG: the frame the widget turns into its best image decodes
        // at the camera's size.
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.EMPTY, 640, 480);
    }

    @Test
    public void passiveCaptureOfAFaceEndsOkWithTemplateBestImageAndEvents() throws Exception {
        start(configuration(), true);
        // 40 frames 200 ms apart, so at most 8 s of widget time pass.
        play(face(), face(), 40, 200);

        WidgetResult result = result(Activity.RESULT_OK);
        assertNull(result.getException());
        assertEquals(FinalDiagnostic.TemplateCreated, result.getFinalDiagnostic());
        assertNotNull(result.getTemplate());
        assertNotNull(result.getTemplateRaw());
        assertNotNull(result.getBestImage());
        // The exact sequence shows that a passive capture goes from waiting straight to extraction
        // and then through both finish states.
        assertEquals(Arrays.asList("StateChange UCNothing", "StateChange UCWaitingFacePrev", "StateChange UCExtracting",
                "StateChange UCFinishPrev", "StateChange UCFinish"), events);

        // Another face gives another template.
        start(configuration(), true);
        // A 40-pixel checkerboard in place of face()'s 20-pixel one, so both templates must
        // differ.
        byte[] other = frame((x, y) -> (x / 40 + y / 40) % 2 == 0 ? 40 : 210);
        play(other, other, 40, 200);
        WidgetResult second = result(Activity.RESULT_OK);
        assertFalse(Arrays.equals(result.getTemplate(), second.getTemplate()));
        assertFalse(Arrays.equals(result.getTemplateRaw(), second.getTemplateRaw()));
    }

    @Test
    public void captureWithAVideoFileNameRecordsTheFramesToIt() throws Exception {
        // Deleted first so that a file left by an earlier run cannot satisfy the length check.
        File video = new File(System.getProperty("java.io.tmpdir"), "face-widget-test.mp4");
        video.delete();
        // Stands in for the device's H.264 encoder: each frame passes through as it is.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> out.put(in)));
        WidgetConfiguration conf = configuration();
        // With a video file name set, the widget must report Recording Start and Recording Stop
        // and leave a non-empty file.
        conf.setVideoFilename(video.getPath());
        start(conf, true);
        play(face(), face(), 40, 200);

        result(Activity.RESULT_OK);
        assertTrue(events.toString(), events.containsAll(Arrays.asList("Recording Start", "Recording Stop")));
        assertTrue(video.length() > 0);
    }

    @Test
    public void flatGreyImageEndsInTimeout() throws Exception {
        start(configuration(), true);
        // Flat mid-grey frames; 60 frames at 500 ms give up to 30 s of widget time, within which
        // it must time out.
        byte[] grey = frame((x, y) -> 128);
        play(grey, grey, 60, 500);

        assertEquals(WidgetExceptionType.Timeout, result(Activity.RESULT_CANCELED).getException().getExceptionType());
        assertTrue(events.contains("StateChange UCTimeout"));
    }

    @Test
    public void stabilisationPassesFaceStabilizedBeforeCapture() throws Exception {
        WidgetConfiguration conf = configuration();
        // Stabilisation adds UCLivenessMoveStabilizing between waiting and extraction; its outcome
        // also appears in the statistics JSON.
        conf.setStabilizationMode(true);
        start(conf, true);
        play(face(), face(), 60, 200);

        WidgetResult result = result(Activity.RESULT_OK);
        assertEquals(FinalDiagnostic.TemplateCreated, result.getFinalDiagnostic());
        assertTrue(result.getStatistics(), result.getStatistics().contains("\"Stabilized status\": \"1\""));
        assertEquals(Arrays.asList("StateChange UCNothing", "StateChange UCWaitingFacePrev", "StateChange UCLivenessMoveStabilizing",
                "StateChange UCExtracting", "StateChange UCFinishPrev", "StateChange UCFinish"), events);
    }

    @Test
    public void acceptedQrCodeIsReturnedAfterTheFaceCaptureOnTheFrontCamera() throws Exception {
        WidgetConfiguration conf = configuration();
        conf.setQRFlag(true);
        // The QR listener is also given by class name, and the widget creates it.
        conf.setIFPhiWidgetQR_classname(AcceptQR.class.getName());
        start(conf, true);
        // QR mode opens the back camera (id 0) first.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // qr() frames go to the back camera, then face() frames go to the front camera once the
        // widget has switched to it.
        play(qr(), face(), 60, 200);

        // The front camera (id 1) must be the one open by the end.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        WidgetResult result = result(Activity.RESULT_OK);
        assertEquals(QR_TEXT, result.getQRData());
        assertEquals(FinalDiagnostic.TemplateCreated, result.getFinalDiagnostic());
        assertTrue(events.containsAll(Arrays.asList("StateChange UCQRChangeCamera", "StateChange UCQRCameraChanged")));
    }

    @Test
    public void refusedQrCodeEndsInTimeout() throws Exception {
        WidgetConfiguration conf = configuration();
        conf.setQRFlag(true);
        conf.setIFPhiWidgetQR_classname(RefuseQR.class.getName());
        start(conf, true);
        // 40 frames at 500 ms give 20 s of widget time for the refused code to time out.
        play(qr(), face(), 40, 500);

        WidgetResult result = result(Activity.RESULT_CANCELED);
        assertEquals(WidgetExceptionType.Timeout, result.getException().getExceptionType());
        assertNull(result.getQRData());
    }

    @Test
    public void backPressEndsStoppedManually() throws Exception {
        start(configuration(), true);
        // Two frames, so the capture is already running when back is pressed.
        play(face(), face(), 2, 200);
        widget.onBackPressed();
        // Runs the work posted by the back press before the result is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(WidgetExceptionType.StoppedManually, result(Activity.RESULT_CANCELED).getException().getExceptionType());
        assertTrue(events.contains("StateChange UCCancelByUser"));
    }

    @Test
    public void deniedCameraPermissionEndsCameraPermissionDenied() {
        // Permission not granted, so the widget asks for it, and the test later answers with a
        // denial.
        start(configuration(), false);
        assertEquals(Manifest.permission.CAMERA, shadowOf(widget).getLastRequestedPermission().requestedPermissions[0]);
        // Draws the screen while the request is still pending and no camera is open.
        widget.getWindow().getDecorView().draw(new Canvas(screen));
        widget.onRequestPermissionsResult(201, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(WidgetExceptionType.CameraPermissionDenied, result(Activity.RESULT_CANCELED).getException().getExceptionType());
    }

    @Test
    public void aResourcesBundleThatCannotBeReadEndsCanceledWithItsError() {
        WidgetConfiguration conf = configuration();
        // A bundle name with no matching asset; the Activity must finish canceled with an
        // exception set.
        conf.setResourcesPath("missing.zip");
        start(conf, true);

        assertNotNull(result(Activity.RESULT_CANCELED).getException());
    }

    // ----- classes the widget uses, called directly -----

    @Test
    public void elasticEasingsReachTheirEndsWithoutNaN() {
        // The elastic easings must return exactly 0 at 0 and exactly 1 at 1.
        assertEquals(0f, Easing.InElastic(0f), 0f);
        assertEquals(1f, Easing.OutElastic(1f), 0f);
    }

    @Test
    public void extractionConfigWithoutAWidgetConfigurationWritesToAParcel() {
        Parcel parcel = Parcel.obtain();
        // A null configuration must still write a parcel; reading it back gives the Low
        // image-quality filter.
        new ExtractionConfig(null).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(ImageQualityFilter.Low, ExtractionConfig.CREATOR.createFromParcel(parcel).getImageQualityFilter());
    }

    @Test
    public void reloadedWidgetXmlAndStringsReplaceEarlierLookups() {
        // Built from the packaged zip with an empty second path; the packaged files give version
        // 100 and the English text for the key.
        WidgetResourceManager rm = new WidgetResourceManager("face_widget.zip", "", RuntimeEnvironment.getApplication());
        assertEquals(100, rm.getVersion());
        assertEquals("Hold still", rm.translate("liveness_move_stabilizing"));

        // Reading new XML and new strings replaces the earlier values: the version becomes 205 and
        // the key translates to the new text.
        rm.readWidgetXMLinDOM("<zaldedor-widget-conf version=\"2.5\"/>");
        // The inline DOCTYPE declares id as an XML ID attribute of each string element.
        rm.readLocalizedStringsInDOM("<!DOCTYPE strings [<!ATTLIST string id ID #IMPLIED>]>"
                + "<strings><string id=\"liveness_move_stabilizing\">Quieto</string></strings>");
        assertEquals(205, rm.getVersion());
        assertEquals("Quieto", rm.translate("liveness_move_stabilizing"));
    }

    @Test
    public void aZipWithoutAStringsFileTranslatesEachKeyToItself() throws Exception {
        // With no strings folder, translate returns the key unchanged while the version still
        // comes from the zip.
        WidgetResourceManager rm = new WidgetResourceManager("face_widget.zip", "", withoutStrings("face_widget.zip"));
        assertEquals(100, rm.getVersion());
        assertEquals("liveness_move_stabilizing", rm.translate("liveness_move_stabilizing"));
    }

    // ----- helpers -----

    /** The application with its assets replaced by the named zip, less its strings folder. */
    public static Context withoutStrings(String zip) throws Exception {
        // A temporary APK-style zip that holds the named zip under assets/, which an AssetManager
        // can load.
        File apk = File.createTempFile("assets", ".apk");
        apk.deleteOnExit();
        try (ZipInputStream in = new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open(zip));
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/" + zip));
            // Nested stream: the filtered zip is written as the bytes of the single outer entry.
            ZipOutputStream inner = new ZipOutputStream(out);
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Copies every entry except those under strings/.
                if (!e.getName().startsWith("strings/")) {
                    inner.putNextEntry(new ZipEntry(e.getName()));
                    in.transferTo(inner);
                }
            }
            // finish() ends the inner zip without closing out, which try-with-resources closes
            // afterwards.
            inner.finish();
        }
        // A new AssetManager made by reflection whose only added path is the temporary file.
        AssetManager assets = AssetManager.class.newInstance();
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
        // Wraps the application so that only getAssets changes.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    /**
     * Each test starts from the packaged bundle and the event-recording listener.
     */
    private static WidgetConfiguration configuration() {
        WidgetConfiguration conf = new WidgetConfiguration();
        conf.setResourcesPath("face_widget.zip");
        conf.setIFPhiWidgetEventListener_classname(Events.class.getName());
        return conf;
    }

    private void start(WidgetConfiguration conf, boolean grantCamera) {
        if (grantCamera) {
            // Granted only when asked; otherwise the widget has to request the permission.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Widget.class).putExtra("configuration", conf);
        // Only create() runs first, so a widget that finishes during creation is left there before
        // the rest of the lifecycle.
        ActivityController<Widget> controller = Robolectric.buildActivity(Widget.class, intent).create();
        // As Android does, an Activity that finishes in onCreate is not resumed.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        widget = controller.get();
        // The private preview is read by reflection because play() polls its worker fields.
        preview = ReflectionHelpers.getField(widget, "mPreview");
    }

    /**
     * Feeds frames stepMs apart (the back camera's, then the front camera's once that is open),
     * waits for the worker to take each one, and draws the screen after each.
     */
    private void play(byte[] backFrame, byte[] frontFrame, int frames, long stepMs) throws InterruptedException {
        // Stops early once the Activity finishes, so no frames are sent after the result.
        for (int i = 0; i < frames && !widget.isFinishing(); i++) {
            // Fetched on every frame because QR mode changes cameras during the run.
            Camera camera = ReflectionHelpers.getField(widget, "camera");
            shadowOf(camera).invokePreviewCallback(ShadowCamera.getLastOpenedCameraId() == 1 ? frontFrame : backFrame);
            // Waits about 2 s at most while liveness work runs or, in UCExtracting, while an
            // extraction thread is still set.
            for (int wait = 0; wait < 2000 && (preview.livenessProcessing
                    || preview.state.equals("UCExtracting") && preview.threadExtractingImage != null); wait++) {
                Thread.sleep(1);
            }
            // Moves the looper clock on by stepMs so that the widget's timers advance with the
            // frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            widget.getWindow().getDecorView().draw(new Canvas(screen));
        }
    }

    private WidgetResult result(int expectedCode) {
        // Fails unless the Activity has finished, then checks the code before reading the result
        // extra.
        assertTrue(widget.isFinishing());
        assertEquals(expectedCode, shadowOf(widget).getResultCode());
        return shadowOf(widget).getResultIntent().getParcelableExtra("result");
    }

    /**
     * Registers a camera with the given facing and sensor orientation for the camera shadow.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    interface Luma {
        int at(int x, int y);
    }

    /** A 640x480 NV21 frame with the given luma and neutral colour. */
    private static byte[] frame(Luma luma) {
        // Chroma at 128 is neutral, so only the luma carries the pattern; rows are 640 bytes wide,
        // so (x, y) lands at y*640 + x.
        byte[] nv21 = new byte[FRAME];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                nv21[y * 640 + x] = (byte) luma.at(x, y);
            }
        }
        return nv21;
    }

    /** Not flat, and the same left and right, top and bottom. */
    private static byte[] face() {
        // 20-pixel checkerboard of luma 60 and 190; for example, x 25, y 5 gives 25/20 + 5/20 = 1,
        // which is odd, so 190.
        return frame((x, y) -> (x / 20 + y / 20) % 2 == 0 ? 60 : 190);
    }

    private static byte[] qr() throws Exception {
        // The 400x400 code is drawn with its top-left corner at (120, 40), centred in 640x480
        // since (640-400)/2 = 120 and (480-400)/2 = 40; dark modules are 0 and everything else is
        // white.
        BitMatrix code = new QRCodeWriter().encode(QR_TEXT, BarcodeFormat.QR_CODE, 400, 400);
        return frame((x, y) -> {
            int cx = x - 120, cy = y - 40;
            return cx >= 0 && cy >= 0 && cx < 400 && cy < 400 && code.get(cx, cy) ? 0 : 255;
        });
    }
}
