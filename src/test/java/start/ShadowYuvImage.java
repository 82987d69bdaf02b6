// Stand-in for the device's JPEG encoder behind android.graphics.YuvImage, which Robolectric's
// legacy graphics leave empty: compressToJpeg writes the NV21 frame's rectangle as a real JPEG.
package start;

import android.graphics.Rect;
import android.graphics.YuvImage;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    /**
     * Robolectric injects the YuvImage this shadow belongs to; its data and size come from there.
     */
    @RealObject
    private YuvImage yuv;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) throws IOException {
        byte[] nv21 = yuv.getYuvData();
        int w = yuv.getWidth(), h = yuv.getHeight();
        BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                // V,U pairs cover 2×2 luma blocks. The pair sits in row y/2 of the chroma plane
                // after w×h luma bytes, with x rounded down to even, so an odd rect edge still
                // finds its pair.
                int i = w * h + (y / 2) * w + (x & ~1);
                // NV21 stores V first; both are recentred on 128.
                int l = nv21[y * w + x] & 255, v = (nv21[i] & 255) - 128, u = (nv21[i + 1] & 255) - 128;
                // Full-range BT.601 inverse; clamping keeps each channel in 0..255 so the shifted
                // values don't spill into the neighbouring channel.
                image.setRGB(x - rect.left, y - rect.top,
                        clamp(l + 1.402 * v) << 16 | clamp(l - 0.344 * u - 0.714 * v) << 8 | clamp(l + 1.772 * u));
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Android's quality 0..100 becomes ImageIO's 0..1, e.g. 90 gives 0.9.
        param.setCompressionQuality(quality / 100f);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        writer.dispose();
        // Always reports success once the JPEG is written; a write failure throws IOException
        // instead.
        return true;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
