package com.zaldedor.fphiwidgetcore.states;

import android.app.Activity;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.WindowManager;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

/**
 * Entered on user cancel or timeout. It stops capture, closes the statistics JSON and notifies the
 * listener. The steps match WidgetStateUCFinish.
 */
public class WidgetStateUCCancelByUser implements IWidgetState{
	
	@Override
	public void onEnterState(FPhiWidgetPreview widget, String state) {		
		
		widget.sendEvent("StateChange", state);

		widget.stopRecording();
		
		// Makes the extraction thread leave its loop, after which it stops stream extraction.
		widget.threadExtractingMustFinish = true;				

		widget.setBrightness(-1.0F);

		((Activity)widget.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		
		//Order results by FacialScoreDiagnostic
		widget.sortExtractionResultsByFacialScore(widget.results);
		// The best result is only searched for when none was chosen earlier.
		if (widget.bestResult == null)
		{
			widget.findBestExtractionResultByFacialScoreDiagnostic(widget.results);
		}			
		
		//---------- Cancel by User or Timeout ------------
		if (state.equals("UCTimeout"))        	
			widget.stat_final_status = "Timeout";			
		else if ("UCCancelByUser".equals(state))
			widget.stat_final_status = "Canceled";
			                
		//Si habia una captura en curso que no fue cerrada.
		if (widget.stat_attempt_stabilizing_time != -1)
		{
			// An attempt still open (stabilizing time not -1) is counted as failed and appended.
			// movementTime stays -1 unless both movement marks are set. The final JSON is built only if at
			// least one attempt was recorded.
			widget.stat_fail_attemps++;
			long movementTime = -1;
			if (widget.stat_attempt_movement_start != -1 && widget.stat_attempt_movement_end != -1)
				movementTime = widget.stat_attempt_movement_end - widget.stat_attempt_movement_start;
			
			// A comma goes in only when this is not the first attempt in the list.
			if (widget.stat_success_attemps + widget.stat_fail_attemps > 1)
				widget.stat_attempt_string = widget.stat_attempt_string + ", ";
			
			widget.stat_attempt_string = widget.stat_attempt_string + "{ ";							
			widget.stat_attempt_string = widget.stat_attempt_string + "\"Stabilizing time\": \"" + widget.stat_attempt_stabilizing_time + "\", ";
			widget.stat_attempt_string = widget.stat_attempt_string + "\"Stabilized status\": \"" + widget.stat_attempt_stabilizing_result + "\", ";
			widget.stat_attempt_string = widget.stat_attempt_string + "\"Movement time\": \"" + movementTime + "\", ";
			widget.stat_attempt_string = widget.stat_attempt_string + "\"Movement status\": \"" + widget.stat_attempt_movement_result + "\" ";			
			widget.stat_attempt_string = widget.stat_attempt_string + "} ";
		}
		
		
		//Order: Timestamp, Language, Successful attempts, Failed attempts, Attempts, Final result							
		if (! widget.stat_attempt_string.equals(""))
			widget.stat_final_string = "{ \"Timestamp\": \"" + widget.stat_date + "\", \"Language\": \"" + widget.stat_language + "\", \"Successful attempts\": \"" + widget.stat_success_attemps + "\", \"Failed attempts\": \"" + widget.stat_fail_attemps + "\", \"Attempts\": [ " + widget.stat_attempt_string + "], \"Final result\": \"" + widget.stat_final_status + "\" }"; 								
		
		if (widget.mediaPlayer != null) widget.mediaPlayer.stop();
		
		if (widget.fphiSurface != null) widget.fphiSurface.release();
		
		if (widget.listener!=null) {
			// The listener is notified last, after recording, extraction, sound and surface are
			// stopped.
			widget.listener.onFinish();
		}
		   								
	}
	
	
	@Override
	public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
		
	}
	
	@Override
	public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
		
		
	}
	
	
}
