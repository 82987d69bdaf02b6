/*
 * Waits up to 15 seconds for the face extractor to report a stabilized face. On entry it resets
 * the per-attempt statistics and stabilization flags, rebuilds the extractor and starts its
 * stabilization mode with options taken from the widget configuration. On each camera frame it
 * starts a background thread only if no earlier frame is still being processed and the face is not
 * yet stabilized, so frames that arrive while a thread runs are dropped. The thread writes face
 * geometry, status and statistics into shared widget fields and tells the state graph the outcome
 * with messages such as "FaceStabilized" or "StabilizationError".
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;

import com.zaldedor.fphiwidgetcore.ExtractParams;
import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.sdk.extractor.ExtractionOptions;
import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.imaging.ImagingException;

public class WidgetStateUCLivenessMoveStabilizing implements IWidgetState {


    public void onEnterState(FPhiWidgetPreview widget, String state) {
        widget.sendEvent("StateChange", state);
        // Both clocks get the same timestamp, and onNewFrame measures elapsed time from
        // clockLivenessMoveStabilizing, so the 15000 ms timeout restarts each time this state is
        // entered.
        widget.clockShowWarning = widget.clockLivenessMoveStabilizing = System.currentTimeMillis();

        // -1 means no value yet; UCTimeout records an attempt only when
        // stat_attempt_stabilizing_time is no longer -1, which the first frame handled by
        // onNewFrame ensures.
        widget.stat_attempt_stabilizing_time = -1;
        widget.stat_attempt_stabilizing_result = -1;
        widget.stat_attempt_movement_start = -1;
        widget.stat_attempt_movement_end = -1;
        widget.stat_attempt_movement_result = -1;
        widget.faceStabilizedStatus = 0;

        widget.faceStabilized = false;
        widget.faceStabilizedWithGlasses = false;
        // Emptying the results means that images saved by saveImageToResults come only from this
        // attempt.
        widget.results.clear();
        // The flag must start false or onNewFrame would never launch the first extraction thread.
        widget.livenessProcessing = false;

        // Generate the extractor
        widget.generateExtractor();

        // Initialize the extractor params.
        ExtractionOptions options = widget.initializeExtractionOptions(widget.livenessMode, widget.userTags, widget.getConfiguration().isTemplateRawOptimized(), widget.mPreviewSize);

        // This must run after generateExtractor because it starts stabilization on the new
        // extractor, which nextLivenessHMCCStabilization then continues frame by frame.
        widget.extractor.initLivenessHMCCStabilization(options);
    }


    public void onNewFrame(final FPhiWidgetPreview widget, final byte[] data, Camera camera) {
        // Elapsed milliseconds since entering the state; a negative value, from a clock that moved
        // backwards, makes the frame be ignored.
        final int actualTime = (int) (System.currentTimeMillis() - widget.clockLivenessMoveStabilizing);
        if (actualTime < 0) return;

        // A frame at 15001 ms sends "Timeout" and skips extraction, while one at exactly 15000 ms
        // is still processed.
        if (actualTime > 15000) {
            widget.graph.sendMessage("Timeout");
            return;
        }

        // Recording starts only when the widget is not already recording and a non-empty video
        // filename is configured.
        if (!widget.recording) {
            String nameVideo = widget.getConfiguration().getVideoFilename();
            if (nameVideo != null && !nameVideo.equals("")) {
                widget.startRecording();
            }
        }


        // This is written on every frame, including dropped ones, so it ends up holding the
        // elapsed time of the last frame seen, which UCTimeout reports.
        widget.stat_attempt_stabilizing_time = actualTime;

        // livenessProcessing limits work to one extraction at a time: it is set here before the
        // thread starts and cleared when the thread ends, and once faceStabilized is true no
        // further extraction starts.
        if (!widget.livenessProcessing && !widget.faceStabilized) {

            widget.livenessProcessing = true;
            Thread thExtract = new Thread(new Runnable() {

                @Override
                public void run() {

                    // The extraction rate is recomputed once more than 500 ms have passed since
                    // the last window; for example, 6 extractions over 750 ms give 6 / 0.75 = 8,
                    // after which the count restarts at 1 for the current frame.
                    widget.fpseCount++;
                    if (widget.actualTime - widget.fpseTime > 500) {
                        widget.fpse = widget.fpseCount / ((widget.actualTime - widget.fpseTime) / 1000.0f);
                        widget.fpseCount = 1;
                        widget.fpseTime = widget.actualTime;
                    }

                    try {

                        widget.threadExtractingImage = new ExtractParams(widget.getContext(), data, actualTime, widget.rotationCamera, widget.mPreviewSize.width, widget.mPreviewSize.height);
                        final long clockExtract = System.currentTimeMillis();

                        ExtractionResult extractionResult = widget.extractor.nextLivenessHMCCStabilization(widget.threadExtractingImage.getFormat(), widget.threadExtractingImage.getExtractImageData(), widget.threadExtractingImage.getWidth(),
                                widget.threadExtractingImage.getHeight(), widget.threadExtractingImage.getExtractRotation(), actualTime);
                        final long extractionTime = System.currentTimeMillis() - clockExtract;

                        // The flag is reset for each frame and becomes true only when a face is
                        // found and the drawer rejects it.
                        widget.faceOutOfBounds = false;
                        if ((extractionResult.getFaceAvailable())) {

                            widget.lastExtractionTime = extractionTime;

                            widget.facePitch = extractionResult.getPitch();
                            widget.faceYaw = extractionResult.getYaw();

                            // The shared field is read again here; if it has become null, the
                            // frame is abandoned and the processing flag cleared so that a later
                            // frame can run.
                            if (widget.threadExtractingImage == null) {
                                widget.livenessProcessing = false;
                                return;
                            }

                            widget.threadExtractingImage.setExtractionResult(extractionResult);
                            widget.lastImage = widget.threadExtractingImage;
                            // The full camera frame is the reference rectangle for rotating the
                            // face box and mapping it to screen coordinates.
                            Rect cameraResolution = new Rect(0, 0, widget.threadExtractingImage.getWidth(), widget.threadExtractingImage.getHeight());
                            widget.lastFace = widget.rotateRect(extractionResult.getFace(), cameraResolution, widget.threadExtractingImage.getExtractRotation());
                            widget.lastFaceInScreen.set(widget.fromCameraToScreen(extractionResult.getFace(), cameraResolution, widget.threadExtractingImage.getExtractRotation()));

                            Point leftEyePoint = new Point(extractionResult.getLeftEye().x, extractionResult.getLeftEye().y);
                            Point rightEyePoint = new Point(extractionResult.getRightEye().x, extractionResult.getRightEye().y);
                            // The drawer judges the face box and both eye points; a rejected face
                            // is handled as out of bounds below.
                            widget.faceOutOfBounds = !widget.drawer.isValidExtractionResult(extractionResult.getFace(), leftEyePoint, rightEyePoint);

                            if (!widget.faceOutOfBounds) {
                                // The warning clock is refreshed only while a valid face is
                                // visible.
                                widget.clockShowWarning = System.currentTimeMillis();

                                if (widget.debug && widget.lastImage.getExtractionResult() != null) {

                                    // Euclidean distance between the eyes, computed only in debug
                                    // mode; for eyes at (100,200) and (160,280) it is sqrt(3600 +
                                    // 6400) = 100.
                                    widget.eyesDistance = (int) Math.sqrt((widget.lastImage.getExtractionResult().getRightEye().x - widget.lastImage.getExtractionResult().getLeftEye().x) * (widget.lastImage.getExtractionResult().getRightEye().x - widget.lastImage.getExtractionResult().getLeftEye().x)
                                            + (widget.lastImage.getExtractionResult().getRightEye().y - widget.lastImage.getExtractionResult().getLeftEye().y) * (widget.lastImage.getExtractionResult().getRightEye().y - widget.lastImage.getExtractionResult().getLeftEye().y));

                                    Rect face = widget.lastImage.getExtractionResult().getFace();
                                    if (face != null) {
                                        widget.faceTam = face;
                                    }


                                    widget.lastLeftEyeInScreen = widget.fromCameraToScreen(widget.lastImage.getExtractionResult().getLeftEye(), cameraResolution, widget.lastImage.getExtractRotation());
                                    widget.lastRightEyeInScreen = widget.fromCameraToScreen(widget.lastImage.getExtractionResult().getRightEye(), cameraResolution, widget.lastImage.getExtractRotation());
                                }


                                Log.v("FPhiWidget", "STABILIZING...(" + extractionTime + "ms)");

                                // The previous status is kept so that an event is sent below only
                                // when the status changes.
                                widget.prevFaceStabilizedStatus = widget.faceStabilizedStatus;
                                widget.faceStabilizedStatus = extractionResult.getFaceStabilizedStatus();

                                // Values 9 and 10 are swapped, so an extractor status of 9 is
                                // handled from here on as 10, and the reverse.
                                if (widget.faceStabilizedStatus == 9)
                                    widget.faceStabilizedStatus = 10;
                                else if (widget.faceStabilizedStatus == 10)
                                    widget.faceStabilizedStatus = 9;

                                // The history is only counted while the widget is in this state,
                                // and only for statuses 0 to 49, which matches the 50 slots
                                // UCNothing clears.
                                if (widget.state.equals("UCLivenessMoveStabilizing")) {
                                    if (widget.faceStabilizedStatus >= 0 && widget.faceStabilizedStatus < 50)
                                        widget.faceStabilizedStatusHistory[widget.faceStabilizedStatus]++;

                                    widget.stat_attempt_stabilizing_result = widget.faceStabilizedStatus;
                                }

                                // Status 1 or 17 counts as stabilized, and 17 also marks glasses;
                                // after this, onNewFrame starts no more extractions, and with
                                // livenessMode ordinal 2 the message is "FaceStabilized//EM1,LM2".
                                if (widget.faceStabilizedStatus == 1 || widget.faceStabilizedStatus == 17) {
                                    if (widget.getConfiguration().isLogImages()) {
                                        widget.threadExtractingImage.setTime(0);
                                        widget.saveImageToResults(widget.results, widget.threadExtractingImage, 30);
                                    }

                                    widget.faceStabilized = true;
                                    if (widget.faceStabilizedStatus == 17) widget.faceStabilizedWithGlasses = true;
                                    widget.graph.sendMessage("FaceStabilized//EM1,LM" + widget.livenessMode.ordinal());
                                } else {
                                    // The message carries the status and how often it has
                                    // occurred, for example "StabilizationError//4,3".
                                    widget.graph.sendMessage("StabilizationError//" + widget.faceStabilizedStatus + "," + widget.faceStabilizedStatusHistory[widget.faceStabilizedStatus]);
                                    // Only the listed codes raise a user-facing event, and only
                                    // when the status differs from the previous frame; all other
                                    // codes stay silent.
                                    if (widget.prevFaceStabilizedStatus != widget.faceStabilizedStatus) {
                                        switch (widget.faceStabilizedStatus) {
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 8:
                                            case 9:
                                            case 10:
                                            case 11:
                                            case 12:
                                            case 19:
                                                widget.sendEvent("StabilizationError", widget.printStabilizedStatus(widget.faceStabilizedStatus));
                                                break;

                                            case 0:
                                            case 2:
                                            case 13:
                                            case 14:
                                            case 15:
                                            case 16:
                                            case 18:
                                                break;
                                        }
                                    }
                                }
                            } else {
                                // An out-of-bounds face and a missing face both reset the
                                // attempt's result to -1.
                                widget.stat_attempt_stabilizing_result = -1;
                                Log.v("FPhiWidget", "STABILIZING(OUT_OF_BOUNDS)...(" + extractionTime + "ms)");
                            }
                        } else {
                            widget.stat_attempt_stabilizing_result = -1;
                            Log.v("FPhiWidget", "STABILIZING(NO_FACE)...(" + extractionTime + "ms)");
                        }


                    } catch (ExtractorException e) {
                        // Extraction errors are only printed; execution continues to the flag
                        // reset below.
                        e.printStackTrace();
                    } catch (ImagingException e) {
                        e.printStackTrace();
                    }
                    // Clearing the flag on every path through the thread, apart from the early
                    // return that clears it itself, lets the next frame start a new extraction.
                    widget.livenessProcessing = false;

                }

            });
            thExtract.start();
        }
    }


    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }
}
