/*
 * Runs the face widget activity through a scripted camera session under Robolectric. It registers
 * a back camera and a front camera, grants or withholds the camera permission, builds the
 * configuration and creates the activity. It then feeds the activity one NV21 frame per loop turn
 * from the camera the widget last opened, waits for the widget's background analysis, and advances
 * the main looper 200 ms. The loop ends when the frame budget is spent or the widget finishes, and
 * printResult then reads the result intent and the persisted best image. nv21 converts a
 * BufferedImage to the preview's size and sensor orientation, and the QR callbacks and event
 * printer reach the widget only as class names.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import com.zaldedor.evdanix.Widget;
import com.zaldedor.fphiwidgetcore.FPhiImage;
import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.fphiwidgetcore.IFPhiWidgetEventListener;
import com.zaldedor.fphiwidgetcore.IFPhiWidgetQR;
import com.zaldedor.fphiwidgetcore.WidgetConfiguration;
import com.zaldedor.fphiwidgetcore.WidgetPersistentData;
import com.zaldedor.fphiwidgetcore.WidgetResult;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import javax.imageio.ImageIO;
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
 * Starts the face widget (com.zaldedor.evdanix.Widget) under Robolectric with a configuration from
 * system properties, plays its camera with NV21 frames made from an image file, and prints the
 * events and the WidgetResult. Not a test: the default test run leaves it out.
 * -Dimage=file (required), -Dmode=passive|stabilize|qr, -Dqr=accept|refuse, -Dface=file (the
 * front camera's image after a QR scan; the image by default), -Dback=N (back press after N
 * frames), -Dcamera=deny (camera permission refused), -Dframes=N (at most, 200 ms apart),
 * -Dvideo=file (records the camera).
 */
@RunWith(RobolectricTestRunner.class)
// Instrumented, the widget reads Robolectric's clock, which the frames advance.
@Config(instrumentedPackages = "com.zaldedor.fphiwidgetcore")
public class FaceStart {

    /** Prints every widget event. */
    public static class PrintEvents implements IFPhiWidgetEventListener {
        public void onEvent(long timestamp, String type, String info) {
            System.out.println("  event " + type + " " + info);
        }
    }

    /** Accepts every QR text. */
    public static class AcceptQR implements IFPhiWidgetQR {
        public boolean isValidQR(String content) {
            System.out.println("  QR read: " + content + " -> accepted");
            return true;
        }
    }

    /** Refuses every QR text (printed the first time). */
    public static class RefuseQR implements IFPhiWidgetQR {
        /**
         * Per instance: once set, later refusals print nothing, so only the first refused text is
         * shown.
         */
        private boolean printed;

        public boolean isValidQR(String content) {
            if (!printed) {
                System.out.println("  QR read: " + content + " -> refused");
            }
            printed = true;
            return false;
        }
    }

    @Test
    public void start() throws Exception {
        // Any mode other than stabilize or qr runs as passive. Without -Dimage, new File(null)
        // throws NullPointerException before the widget starts.
        String mode = System.getProperty("mode", "passive");
        BufferedImage image = ImageIO.read(new File(System.getProperty("image")));
        BufferedImage face = System.getProperty("face") != null ? ImageIO.read(new File(System.getProperty("face"))) : image;
        // The default -1 never equals a loop index, so no back press happens. frames defaults to
        // 200, which is 40 s of looper time at 200 ms a frame.
        int back = Integer.getInteger("back", -1);
        int frames = Integer.getInteger("frames", 200);

        // Camera ids matter: the loop treats id 1 as the front camera, which gets the face image.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // With -Dcamera=deny the permission is never granted, and the refusal is delivered by hand
        // further down.
        if (!"deny".equals(System.getProperty("camera"))) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }

        // Puts the simulated wall clock at the host's current time; from here only the looper
        // steps move it.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        WidgetConfiguration conf = new WidgetConfiguration();
        conf.setResourcesPath("face_widget.zip");
        conf.setIFPhiWidgetEventListener_classname(PrintEvents.class.getName());
        String video = System.getProperty("video", "");
        conf.setVideoFilename(video);
        conf.setStabilizationMode(mode.equals("stabilize"));
        conf.setQRFlag(mode.equals("qr"));
        // Only -Dqr=refuse picks RefuseQR; any other value, or none, accepts.
        conf.setIFPhiWidgetQR_classname(("refuse".equals(System.getProperty("qr")) ? RefuseQR.class : AcceptQR.class).getName());
        System.out.println("> face widget, mode " + mode + ", image " + System.getProperty("image"));

        ActivityController<Widget> controller = Robolectric.buildActivity(Widget.class,
                new Intent(RuntimeEnvironment.getApplication(), Widget.class).putExtra("configuration", conf)).create();
        // As Android does, an Activity that finishes in onCreate is not resumed.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        Widget widget = controller.get();
        // Robolectric shows no permission dialog, so the refusal is passed straight to the
        // widget's callback as request code 201. This is skipped if the widget already finished in
        // onCreate.
        if (!widget.isFinishing() && "deny".equals(System.getProperty("camera"))) {
            widget.onRequestPermissionsResult(201, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        }
        // Private field read by reflection. mPreviewSize may be null, as the checks below allow,
        // and then no size hint or encoder is installed.
        FPhiWidgetPreview preview = ReflectionHelpers.getField(widget, "mPreview");
        // Robolectric's legacy graphics (the mode that also runs on Arm) write no JPEG: the frame
        // the widget turns into its best image decodes at the frame's size.
        if (preview.mPreviewSize != null) {
            ShadowBitmapFactory.provideWidthAndHeightHints(Uri.EMPTY, preview.mPreviewSize.width, preview.mPreviewSize.height);
        }
        if (preview.mPreviewSize != null && !video.isEmpty()) {
            // NV21 holds 12 bits a pixel: a full luma plane plus a half-size interleaved chroma
            // plane, so 640×480 gives 307200 + 153600 = 460800 bytes.
            int frameSize = preview.mPreviewSize.width * preview.mPreviewSize.height * 3 / 2;
            // Stands in for the device's hardware H.264 encoder: each frame passes through as it is.
            ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(frameSize, frameSize, (in, out) -> out.put(in)));
        }
        // The converted frame is cached and rebuilt only when the opened camera switches between
        // back and front, since nv21 walks every pixel.
        byte[] frame = null;
        boolean frameFront = false;
        for (int i = 0; i < frames && !widget.isFinishing(); i++) {
            // A back-press turn uses up one frame index but delivers no frame and does not advance
            // the looper; the loop goes on if the widget stays open.
            if (i == back) {
                System.out.println("  back pressed");
                widget.onBackPressed();
                continue;
            }
            // Fetched each turn because the widget may have opened another camera since the last
            // frame.
            Camera camera = ReflectionHelpers.getField(widget, "camera");
            boolean front = ShadowCamera.getLastOpenedCameraId() == 1;
            if (frame == null || front != frameFront) {
                frame = nv21(front ? face : image, preview.mPreviewSize, preview.rotationCamera);
                frameFront = front;
            }
            // Hands the frame to the preview callback the widget registered on that camera.
            shadowOf(camera).invokePreviewCallback(frame);
            // && binds tighter than ||, so this waits while liveness runs, or while extraction is
            // in state UCExtracting with its thread set. It waits for at most about 2000
            // one-millisecond sleeps, then moves on regardless.
            for (int wait = 0; wait < 2000 && (preview.livenessProcessing || preview.state.equals("UCExtracting") && preview.threadExtractingImage != null); wait++) {
                Thread.sleep(1);
            }
            // Runs what the widget posted and moves the clock 200 ms, which the instrumented core
            // reads as the time between frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // Printed even when the loop ran out of frames with the widget still open.
        printResult(widget);
        if (!video.isEmpty()) {
            System.out.println("  video " + video + " " + new File(video).length() + " bytes");
        }
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static void printResult(Activity widget) {
        // A widget that never called setResult shows RESULT_CANCELED, since that constant is 0,
        // the default.
        int code = shadowOf(widget).getResultCode();
        Intent data = shadowOf(widget).getResultIntent();
        System.out.println("  result code " + (code == Activity.RESULT_OK ? "RESULT_OK" : code == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : code)
                + (widget.isFinishing() ? "" : " (the widget has not finished)"));
        // No result intent or no result extra ends the report after the code line.
        WidgetResult result = data == null ? null : data.getParcelableExtra("result");
        if (result == null) {
            return;
        }
        System.out.println("  error " + (result.getException() == null ? "none" : result.getException().getExceptionType()));
        System.out.println("  final diagnostic " + result.getFinalDiagnostic());
        System.out.println("  template " + length(result.getTemplate()) + " bytes, template raw " + length(result.getTemplateRaw()) + " bytes");
        System.out.println("  facial score diagnostic " + result.getFacialScoreDiagnostic());
        System.out.println("  QR data " + result.getQRData());
        System.out.println("  statistics " + result.getStatistics());
        // Read from a process-wide singleton, not from the result, so it holds whatever the widget
        // stored last in this run.
        FPhiImage best = WidgetPersistentData.getInstance().getBestImage();
        System.out.println("  best image " + (best == null ? "none" : best.getImage().getWidth() + "x" + best.getImage().getHeight()));
    }

    private static String length(byte[] bytes) {
        // Distinguishes an absent array ("no") from an empty one ("0").
        return bytes == null ? "no" : String.valueOf(bytes.length);
    }

    /**
     * The image fitted upright into the camera's frame (the rest filled with its corner colour),
     * turned back into the sensor's orientation, as NV21.
     */
    static byte[] nv21(BufferedImage image, Camera.Size size, int rotation) {
        // rotation counts quarter turns (0 to 3), not degrees: odd values swap width and height
        // for the upright picture uw×uh.
        int w = size.width, h = size.height;
        boolean swap = rotation % 2 == 1;
        int uw = swap ? h : w, uh = swap ? w : h;
        // Fits the image whole and centres it. For a 640×480 preview at rotation 1, uw=480 and
        // uh=640, so a 1000×1000 image gets scale 0.48, ox=0 and oy=(640-480)/2=80.
        double scale = Math.min((double) uw / image.getWidth(), (double) uh / image.getHeight());
        int ox = (int) (uw - image.getWidth() * scale) / 2, oy = (int) (uh - image.getHeight() * scale) / 2;
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Maps each sensor pixel (x, y) to its place in the upright picture; at rotation
                // 1, ux=h-1-y stays within 0..uw-1 and uy=x within 0..uh-1.
                int ux = rotation == 1 ? h - 1 - y : rotation == 2 ? w - 1 - x : rotation == 3 ? y : x;
                int uy = rotation == 1 ? x : rotation == 2 ? h - 1 - y : rotation == 3 ? w - 1 - x : y;
                // Nearest-neighbour sampling back through the scale.
                int ix = (int) ((ux - ox) / scale), iy = (int) ((uy - oy) / scale);
                // The lower bounds are tested on ux and uy, because casting a small negative
                // quotient to int truncates to 0 and would pass.
                boolean inside = ux >= ox && uy >= oy && ix < image.getWidth() && iy < image.getHeight();
                // Letterbox bands take the image's top-left colour.
                rgb[y * w + x] = inside ? image.getRGB(ix, iy) : image.getRGB(0, 0);
            }
        }
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = rgb[y * w + x], r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                // Luma weights 77, 150 and 29 sum to 256, so white gives (256×255)>>8 = 255.
                out[y * w + x] = (byte) ((77 * r + 150 * g + 29 * b) >> 8);
                // Chroma is subsampled 2×2: one pair per block, taken from its top-left pixel.
                if (y % 2 == 0 && x % 2 == 0) {
                    // The chroma plane starts after w×h luma bytes. Each of its rows serves two
                    // luma rows and holds w/2 pairs, and x is even, so it lands on a pair's first
                    // byte.
                    int i = w * h + (y / 2) * w + x;
                    // NV21 stores V before U. Each is centred on 128 and clamped, so any grey
                    // (r=g=b) gives 128 for both.
                    out[i] = (byte) Math.max(0, Math.min(255, 128 + ((128 * r - 107 * g - 21 * b) >> 8)));
                    out[i + 1] = (byte) Math.max(0, Math.min(255, 128 + ((-43 * r - 85 * g + 128 * b) >> 8)));
                }
            }
        }
        return out;
    }
}
