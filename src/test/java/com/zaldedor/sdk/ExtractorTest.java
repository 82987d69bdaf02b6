/*
 * Drives the extractor wrapper under Robolectric with synthetic NV21 frames. A flat grey frame is
 * reported as having no face, and a checkerboard frame is accepted. The tests walk a registration
 * stream from no face to a created template, and a stabilisation run that settles on still frames
 * and changes status when half the frame changes. They also cover the null and bitmap-format
 * checks, exception types crossing from native code, and many short-lived handles followed by
 * garbage collection. Each test builds its own Extractor. Stream calls need
 * initStreamExtractionSmart first, and a second init on a running stream fails.
 */
package com.zaldedor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.zaldedor.sdk.extractor.ExtractionMode;
import com.zaldedor.sdk.extractor.ExtractionOptions;
import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.extractor.Extractor;
import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.extractor.ExtractorExceptionType;
import com.zaldedor.sdk.extractor.FinalDiagnostic;
import com.zaldedor.sdk.extractor.SampleDiagnostic;
import com.zaldedor.sdk.imaging.ImageFormat;
import com.zaldedor.sdk.imaging.ImagingException;
import com.zaldedor.sdk.imaging.ImagingExceptionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The wrappers' rules and the engine's answers that the face widget rests on. */
@RunWith(RobolectricTestRunner.class)
public class ExtractorTest {
    /**
     * Frame size in pixels: 64×48 gives a luma plane of 3072 bytes and an NV21 buffer of 4608
     * bytes.
     */
    private static final int W = 64, H = 48;

    /** An NV21 camera frame; luma from the given pattern, chroma neutral. */
    private static byte[] nv21(boolean textured) {
        // NV21 holds a full-size luma plane followed by interleaved chroma at a quarter of the
        // pixel count, hence W*H*3/2 bytes.
        byte[] data = new byte[W * H * 3 / 2];
        // Filling every byte with 128 first leaves the chroma half neutral, since the loop below
        // only overwrites the first W*H bytes.
        Arrays.fill(data, (byte) 128);
        // In textured mode, 4×4 blocks alternate between luma 60 and 160: at (4, 0), x/4 + y/4 =
        // 1, giving 60 + 100 = 160, while at (0, 0) it is 60. Flat mode leaves every byte at 128.
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                data[y * W + x] = (byte) (textured ? 60 + ((x / 4 + y / 4) % 2) * 100 : 128);
        return data;
    }

    /**
     * Register-mode options with the given user tags; the tests pass null tags through unchanged.
     */
    private static ExtractionOptions options(byte[] tags) {
        ExtractionOptions options = new ExtractionOptions();
        options.setExtractionMode(ExtractionMode.Register);
        options.setUserTags(tags);
        return options;
    }

    @Test
    public void streamGoesFromNoFaceToTemplateCreated() throws Exception {
        Extractor extractor = new Extractor();
        extractor.stopStreamExtraction(); // nothing started yet: no error
        byte[] tags = {7, 8, 9};
        // Opens the stream; every extractNextSmart call below belongs to it until
        // stopStreamExtraction.
        extractor.initStreamExtractionSmart(options(tags));

        // The widget passes the rotation in the stride slot.
        ExtractionResult flat = extractor.extractNextSmart(ImageFormat.YUV_NV21, nv21(false), W, H, 1);
        // A flat grey frame gives the engine nothing to find, so the sample is rejected with no
        // face rectangle. With no valid sample yet, the final diagnostic reports too few valid
        // samples.
        assertEquals(SampleDiagnostic.FaceNotFound, flat.getSampleDiagnostic());
        assertFalse(flat.getFaceAvailable());
        assertNull(flat.getFace());
        assertEquals(FinalDiagnostic.InsufficientValidSamples, flat.getFinalDiagnostic());

        // Three accepted textured frames are needed here: the first two report progress and the
        // third reports the created template. The rejected flat frame does not count toward them.
        FinalDiagnostic[] seen = new FinalDiagnostic[3];
        ExtractionResult last = null;
        for (int i = 0; i < 3; i++) {
            last = extractor.extractNextSmart(ImageFormat.YUV_NV21, nv21(true), W, H, 1);
            assertEquals(SampleDiagnostic.Ok, last.getSampleDiagnostic());
            assertTrue(last.getValidPatterns() > 0);
            seen[i] = last.getFinalDiagnostic();
        }
        assertArrayEquals(new FinalDiagnostic[] {FinalDiagnostic.TemplateCreationInProgress,
                FinalDiagnostic.TemplateCreationInProgress, FinalDiagnostic.TemplateCreated}, seen);

        // The face rectangle must lie inside the frame and contain both eye points.
        Rect face = last.getFace();
        assertTrue(new Rect(0, 0, W, H).contains(face));
        assertTrue(face.contains(last.getLeftEye().x, last.getLeftEye().y));
        assertTrue(face.contains(last.getRightEye().x, last.getRightEye().y));
        // The last three bytes of the template must equal the tags {7, 8, 9} passed in the
        // options.
        byte[] template = last.getTemplate();
        assertNotNull(template);
        // The user tags travel at the end of the template.
        assertArrayEquals(tags, Arrays.copyOfRange(template, template.length - 3, template.length));
        assertNotNull(last.getTemplateRaw());
        assertNotNull(last.getTemplateInfo());
        // Tokenizing the tagged template and the raw template must give different tokens.
        assertFalse(Arrays.equals(extractor.tokenize(template), extractor.tokenize(last.getTemplateRaw())));

        // A new stream starts counting again.
        extractor.stopStreamExtraction();
        extractor.initStreamExtractionSmart(options(tags));
        ExtractionResult again = extractor.extractNextSmart(ImageFormat.YUV_NV21, nv21(true), W, H, 1);
        // One accepted frame is short of the three needed, so the new stream has no template yet.
        assertEquals(FinalDiagnostic.TemplateCreationInProgress, again.getFinalDiagnostic());
        assertNull(again.getTemplate());
    }

    @Test
    public void stabilisationEndsOnStillFramesAndRestartsOnMovement() throws Exception {
        Extractor extractor = new Extractor();
        // Stabilisation has its own init; no stream extraction is started in this test.
        extractor.initLivenessHMCCStabilization(options(null));
        int status = -1;
        // Four identical textured frames 40 ms apart. Each must keep a face and report a status
        // from 0 to 49, and the run must end on status 1.
        for (int i = 0; i < 4; i++) {
            // The widget passes the rotation as positionX and the elapsed ms as positionY.
            ExtractionResult result = extractor.nextLivenessHMCCStabilization(ImageFormat.YUV_NV21, nv21(true), W, H, 1, 40 * i);
            assertTrue(result.getFaceAvailable());
            status = result.getFaceStabilizedStatus();
            assertTrue(status >= 0 && status < 50);
        }
        assertEquals(1, status);

        // Setting the left half of the luma to 250 changes the frame against the still ones before
        // it, and the status asserted after it is 6.
        byte[] moved = nv21(true);
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W / 2; x++)
                moved[y * W + x] = (byte) 250;
        assertEquals(6, extractor.nextLivenessHMCCStabilization(ImageFormat.YUV_NV21, moved, W, H, 1, 200).getFaceStabilizedStatus());
        // A flat frame afterwards finds no face at all.
        assertFalse(extractor.nextLivenessHMCCStabilization(ImageFormat.YUV_NV21, nv21(false), W, H, 1, 240).getFaceAvailable());
    }

    @Test
    public void nullAndBitmapFormatChecks() throws Exception {
        Extractor extractor = new Extractor();
        // Started so the ARGB_8888 bitmap at the end can be extracted; without an init, extraction
        // fails with ExtractionProcessNotStarted, as the next test shows.
        extractor.initStreamExtractionSmart(options(null));
        try {
            extractor.extractNextSmart(Bitmap.createBitmap(W, H, Bitmap.Config.RGB_565));
            fail();
        } catch (ImagingException e) {
            assertEquals(ImagingExceptionType.InvalidImageFormat, e.getExceptionType());
        }
        // Each entry passes null for one argument. Because call rethrows a NullPointerException
        // unchanged and turns any other exception into an AssertionError, only a null check
        // satisfies the catch below.
        for (Runnable call : new Runnable[] {
                () -> call(() -> extractor.extractNextSmart((Bitmap) null)),
                () -> call(() -> extractor.extractNextSmart(null, new byte[4], 2, 2, 0)),
                () -> call(() -> extractor.extractNextSmart(ImageFormat.YUV_NV21, null, 2, 2, 0)),
                () -> call(() -> extractor.nextLivenessHMCCStabilization(ImageFormat.YUV_NV21, null, 2, 2, 0, 0)),
                () -> call(() -> extractor.tokenize(null)),
                () -> call(() -> extractor.initStreamExtractionSmart((ExtractionOptions) null))}) {
            try {
                call.run();
                fail();
            } catch (NullPointerException expected) {
            }
        }

        // ARGB_8888 goes through as RGBA bytes.
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // The same 4×4 checkerboard as nv21(true), in opaque dark and light grey, so the engine
        // accepts the sample.
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                bitmap.setPixel(x, y, ((x / 4 + y / 4) % 2) == 0 ? 0xff303030 : 0xffd0d0d0);
        assertEquals(SampleDiagnostic.Ok, extractor.extractNextSmart(bitmap).getSampleDiagnostic());
    }

    @Test
    public void exceptionsRaisedInNativeCodeReachJavaAsTheirTypes() throws Exception {
        Extractor extractor = new Extractor();
        // Extracting before any init fails with ExtractionProcessNotStarted, and a second init on
        // a running stream fails with ExtractionProcessInProgress.
        assertExtractorError(ExtractorExceptionType.ExtractionProcessNotStarted,
                () -> extractor.extractNextSmart(ImageFormat.YUV_NV21, nv21(true), W, H, 0));
        extractor.initStreamExtractionSmart(options(null));
        assertExtractorError(ExtractorExceptionType.ExtractionProcessInProgress,
                () -> extractor.initStreamExtractionSmart(options(null)));

        // W*H bytes is only the luma plane, 1536 bytes short of the 4608 that NV21 needs for
        // 64×48, so it is an invalid image.
        assertImagingError(ImagingExceptionType.InvalidImage,
                () -> extractor.extractNextSmart(ImageFormat.YUV_NV21, new byte[W * H], W, H, 0));
        // RGBA needs 4 bytes per pixel, 12288 for this size, so the 4608-byte NV21 buffer is an
        // invalid image under that format.
        assertImagingError(ImagingExceptionType.InvalidImage,
                () -> extractor.nextLivenessHMCCStabilization(ImageFormat.RGBA_32bpp, nv21(true), W, H, 0, 0));
        // ImageFormat.None is refused as a format, before the image itself is judged.
        assertImagingError(ImagingExceptionType.InvalidImageFormat,
                () -> extractor.extractNextSmart(ImageFormat.None, nv21(true), W, H, 0));
    }

    /** Every handle native code hands out is wrapped once and destroyed once (a second release aborts the JVM). */
    @Test
    public void handlesAreWrappedAndReleasedOnce() throws Exception {
        Extractor extractor = new Extractor();
        extractor.initStreamExtractionSmart(options(new byte[] {1}));
        // Textured frames on even i and flat frames on odd i; each result's template info and an
        // options object built from another are created and dropped at once, leaving them to the
        // finalizers.
        for (int i = 0; i < 200; i++) {
            ExtractionResult result = extractor.extractNextSmart(ImageFormat.YUV_NV21, nv21(i % 2 == 0), W, H, 0);
            result.getTemplateInfo();
            new ExtractionOptions(options(null));
        }
        // Several rounds raise the chance that every dropped wrapper has been finalized before the
        // extractor is used again.
        for (int i = 0; i < 3; i++) {
            System.gc();
            System.runFinalization();
        }
        // The stream must still work after finalization and, past three accepted samples long ago,
        // reports TemplateCreated.
        assertEquals(FinalDiagnostic.TemplateCreated,
                extractor.extractNextSmart(ImageFormat.YUV_NV21, nv21(true), W, H, 0).getFinalDiagnostic());
    }

    /**
     * Like Runnable, but allowed to throw checked exceptions, so lambdas can call the throwing
     * extractor methods.
     */
    private interface Call { void run() throws Exception; }

    /**
     * Lets a NullPointerException through unchanged and wraps any other exception in an
     * AssertionError. The catch in nullAndBitmapFormatChecks does not take AssertionError, so the
     * test fails.
     */
    private static void call(Call call) {
        try {
            call.run();
        } catch (NullPointerException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Fails unless the call throws an ExtractorException of the given type; any other exception
     * propagates and fails the test.
     */
    private static void assertExtractorError(ExtractorExceptionType type, Call call) throws Exception {
        try {
            call.run();
            fail();
        } catch (ExtractorException e) {
            assertEquals(type, e.getExceptionType());
        }
    }

    /**
     * Same check for ImagingException and its type.
     */
    private static void assertImagingError(ImagingExceptionType type, Call call) throws Exception {
        try {
            call.run();
            fail();
        } catch (ImagingException e) {
            assertEquals(type, e.getExceptionType());
        }
    }
}
