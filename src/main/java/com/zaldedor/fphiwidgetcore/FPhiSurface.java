package com.zaldedor.fphiwidgetcore;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

/**
 * The frame a MediaPlayer is showing, as a Bitmap the Drawer can paint. The frame at the player's
 * position is read back from the same video file.
 */
public class FPhiSurface {

    private MediaPlayer player;
    private MediaMetadataRetriever retriever;
    private Bitmap localBitmap;
    private long localBitmapTimeUs = -1;

    public FPhiSurface(MediaPlayer player, String videoPath) {
        this.player = player;
        this.retriever = new MediaMetadataRetriever();
        this.retriever.setDataSource(videoPath);
    }

    /**
     * Returns null after release or when the file holds no frame for the position.
     */
    public Bitmap getBitmap() {
        if (retriever == null) {
            return null;
        }
        long timeUs = player.getCurrentPosition() * 1000L;
        if (timeUs != localBitmapTimeUs) {
            localBitmap = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            localBitmapTimeUs = timeUs;
        }
        return localBitmap;
    }

    /**
     * A second call does nothing.
     */
    public void release() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        retriever = null;
        localBitmap = null;
    }
}
