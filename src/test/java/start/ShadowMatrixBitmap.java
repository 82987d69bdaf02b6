// Stand-in for the device's renderer behind Bitmap.createBitmap(source, x, y, w, h, matrix, filter),
// which Robolectric's legacy graphics leave blank when the matrix turns or scales: each pixel of the
// new bitmap is taken from the source through the inverse matrix.
package start;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

@Implements(Bitmap.class)
public class ShadowMatrixBitmap extends ShadowLegacyBitmap {

    @Implementation
    protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix matrix, boolean filter) {
        if (matrix == null || matrix.isIdentity()) {
            return ShadowLegacyBitmap.createBitmap(source, x, y, width, height, matrix, filter);
        }
        RectF bounds = new RectF(0, 0, width, height);
        matrix.mapRect(bounds);
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        int w = Math.round(bounds.width()), h = Math.round(bounds.height());
        int[] from = new int[width * height], to = new int[w * h];
        source.getPixels(from, 0, width, x, y, width, height);
        float[] point = new float[2];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                point[0] = bounds.left + i + 0.5f;
                point[1] = bounds.top + j + 0.5f;
                inverse.mapPoints(point);
                int sx = (int) Math.floor(point[0]), sy = (int) Math.floor(point[1]);
                if (sx >= 0 && sy >= 0 && sx < width && sy < height) {
                    to[j * w + i] = from[sy * width + sx];
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, source.getConfig());
        bitmap.setPixels(to, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
