/*
 * Final state for a timeout or a user cancel. It stops recording, sets threadExtractingMustFinish,
 * resets brightness, lets the screen turn off, picks a best extraction result, builds the session
 * statistics as a JSON-style string, stops media and releases the surface, then calls the
 * listener's onFinish. Frames and drawing are ignored.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.app.Activity;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.WindowManager;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCTimeout implements IWidgetState {


    public void onEnterState(FPhiWidgetPreview widget, String state) {
        long movementTime = -1;
        widget.sendEvent("StateChange", state);

        widget.stopRecording();

        widget.threadExtractingMustFinish = true;
        widget.setBrightness(-1f);
        ((Activity) widget.getContext()).getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Results are sorted before a best result is looked up among them.
        widget.sortExtractionResultsByFacialScore(widget.results);

        // Pick a best result if none has been chosen yet
        if (widget.bestResult == null)
            widget.findBestExtractionResultByFacialScoreDiagnostic(widget.results);

        // Only these two state names set the final status. Any other state name leaves the earlier
        // value, which UCNothing sets to "".
        if (state.equals("UCTimeout")) {
            widget.stat_final_status = "Timeout";
        } else if ("UCCancelByUser".equals(state)) {
            widget.stat_final_status = "Canceled";
        }


        // compose attemps string
        if (widget.stat_attempt_stabilizing_time != -1) {
            // An attempt whose stabilizing time was recorded counts as failed; its movement time
            // stays -1 unless both movement timestamps are known.
            widget.stat_fail_attemps++;

            if (widget.stat_attempt_movement_start != -1 && widget.stat_attempt_movement_end != -1)
                movementTime = widget.stat_attempt_movement_end - widget.stat_attempt_movement_start;

            // A separator comes first unless this is the session's only attempt; for example, one
            // earlier success plus this failure gives 2, so ", " is added.
            if (widget.stat_success_attemps + widget.stat_fail_attemps > 1)
                widget.stat_attempt_string += ", ";

            widget.stat_attempt_string += "{ ";
            widget.stat_attempt_string += "\"Stabilizing time\": \"" + widget.stat_attempt_stabilizing_time + "\", ";
            widget.stat_attempt_string += "\"Stabilized status\": \"" + widget.stat_attempt_stabilizing_result + "\", ";
            widget.stat_attempt_string += "\"Movement time\": \"" + movementTime + "\", ";
            widget.stat_attempt_string += "\"Movement status\": \"" + widget.stat_attempt_movement_result + "\" ";
            widget.stat_attempt_string += "} ";
        }

        // The summary is built only when at least one attempt was recorded; otherwise
        // stat_final_string keeps the "" set by UCNothing.
        if (!widget.stat_attempt_string.equals("")) {
            widget.stat_final_string = "{ \"Timestamp\": \"" + widget.stat_date + "\", \"Language\": \"" + widget.stat_language + "\", \"Successful attempts\": \"" + widget.stat_success_attemps + "\", \"Failed attempts\": \"" + widget.stat_fail_attemps + "\", \"Attempts\": [ " + widget.stat_attempt_string + "], \"Final result\": \"" + widget.stat_final_status + "\" }";
        }

        if (widget.mediaPlayer != null) widget.mediaPlayer.stop();
        if (widget.fphiSurface != null) widget.fphiSurface.release();


        // The listener is called last, so it sees the finished statistics.
        if (widget.listener != null) widget.listener.onFinish();
    }


    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {

    }


    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }
}
