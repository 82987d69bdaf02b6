/*
 * Scans camera frames for a QR code using ZXing on a centered square crop of the preview's
 * luminance plane. Until a code is accepted, each frame is decoded and optionally checked by
 * widget.QRValidator; after a code is accepted, decoding stops, and more than one second later the
 * graph is told the transition has finished. A 15-second timeout counted from entering the state
 * sends "Timeout".
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.fphiwidgetcore.WidgetExceptionType;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class WidgetStateUCQR implements IWidgetState {


    public void onEnterState(FPhiWidgetPreview widget, String state) {
        widget.clockQR = System.currentTimeMillis();
    }


    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        // The method keeps running after sending the timeout message, and the message is sent
        // again on every later frame.
        if (widget.actualTimeCamera - widget.clockQR > 15000) {
            widget.graph.sendMessage("Timeout");
        }

        // -1 means no code has been accepted yet.
        if (widget.clockQRDetected == -1) {
            try {
                // Despite their names, top holds the horizontal offset and left the vertical one,
                // and they are passed in that order; for a 640x480 preview the crop is a 480x480
                // square starting 80 pixels across and 0 down.
                float sizeSquare = Math.min(widget.mPreviewSize.width, widget.mPreviewSize.height);
                float sizeSquareCentreX = widget.mPreviewSize.width / 2.0f;
                float sizeSquareCentreY = widget.mPreviewSize.height / 2.0f;
                int left = (int) (sizeSquareCentreY - sizeSquare / 2);
                int top = (int) (sizeSquareCentreX - sizeSquare / 2);

                // decode throws NotFoundException when no code is found in the crop.
                MultiFormatReader r = new MultiFormatReader();


                com.google.zxing.Result result =
                        r.decode(
                                new BinaryBitmap(
                                        new HybridBinarizer(
                                                new PlanarYUVLuminanceSource(data, widget.mPreviewSize.width, widget.mPreviewSize.height, top, left, (int) sizeSquare, (int) sizeSquare, false)
                                        )
                                )
                        );

                // With a validator, only accepted text stops scanning, and rejected text sets
                // QRValid to false while scanning continues; without a validator, any decoded text
                // is accepted.
                if (widget.QRValidator != null) {
                    if (widget.QRValidator.isValidQR(result.getText())) {
                        widget.QRData = result.getText();
                        widget.clockQRDetected = System.currentTimeMillis();
                        widget.QRValidTimestamp = System.currentTimeMillis();
                        widget.QRValid = true;
                    } else {
                        widget.QRValidTimestamp = System.currentTimeMillis();
                        widget.QRValid = false;
                    }
                } else {
                    widget.QRData = result.getText();
                    widget.clockQRDetected = System.currentTimeMillis();
                    widget.QRValidTimestamp = System.currentTimeMillis();
                    widget.QRValid = true;
                }
            } catch (NotFoundException nfe) {
                // A frame without a code still sets QRValid to true, so QRValid is false only just
                // after a validator rejection.
                widget.QRValidTimestamp = System.currentTimeMillis();
                widget.QRValid = true;
            } catch (NoClassDefFoundError ncdf) {
                ncdf.printStackTrace();
                widget.throwError(WidgetExceptionType.Unknown, ncdf.getMessage());
                return;
            }
        }

        if (widget.clockQRDetected != -1) {
            // The finishing message is sent on every frame that arrives more than 1000 ms after
            // the code was accepted.
            if (widget.actualTimeCamera - widget.clockQRDetected > 1000)
                widget.graph.sendMessage("QRDetectedTransitionFinished");
        }
    }


    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }
}
