/*
 * Runs the face-extraction phase of the capture state machine. On entry it either asks the graph
 * for stabilization mode or configures the extractor, resets per-session fields and starts a
 * worker thread. onNewFrame hands camera frames to that worker through the single slot
 * widget.threadExtractingImage. It fills the slot only when it is empty, and the worker empties it
 * after each extraction, so frames that arrive while one is being processed are dropped. The
 * worker writes face position, distance flags and ranked results back onto the widget. The phase
 * ends when onNewFrame sends Timeout or AuthenticationFinished; setting threadExtractingMustFinish
 * ends the worker loop.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.ExtractParams;
import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.fphiwidgetcore.WidgetExceptionType;
import com.zaldedor.sdk.extractor.ExtractionOptions;
import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.extractor.SampleDiagnostic;
import com.zaldedor.sdk.imaging.ImagingException;

public class WidgetStateUCExtracting implements IWidgetState{
	
	@Override
	public void onEnterState(FPhiWidgetPreview widget, String state) {
		widget.setBrightness(1.0F);
		
		widget.clockExtraction = System.currentTimeMillis();
		
		widget.clockExtractionGlobal = widget.actualTime;
		widget.clockShowWarning = widget.clockExtraction;   		
		
		// These fields are reset on every entry, so isEmulator stays set only within one
		// extraction session.
		widget.graphicalScoreMax = 0;
		widget.faceOutOfBounds = true;
		widget.isEmulator = false;
		widget.firstDetectionPerformed = false;
    			
		
		// When stabilization is required and the face is not yet stable, the method returns before
		// results are cleared or any thread is created.
		if (widget.stabilizationMode && !widget.faceStabilized)
		{					
			widget.graph.sendMessage("SetStabilizationMode");
			return;
		}	
		else
		{										
			try {
				// With an extractionDuration of 0 or less, no extractor is set up, no thread is
				// started and no StateChange is sent; onNewFrame then finishes at once.
				if (widget.extractionDuration > 0) 
				{					
					widget.generateExtractor();						
					final ExtractionOptions extractionOpts = widget.initializeExtractionOptions(widget.livenessMode, widget.userTags, widget.getConfiguration().isTemplateRawOptimized(), widget.mPreviewSize);						
					// Stops any earlier stream before starting a new one with the fresh options.
					widget.extractor.stopStreamExtraction();
					widget.extractor.initStreamExtractionSmart(extractionOpts);
				}
			} catch (ExtractorException e) {				
				e.printStackTrace();
				// A configuration failure is reported and the method returns, so no worker thread
				// exists for this entry.
				widget.throwError(WidgetExceptionType.BadExtractorConfiguration, e.getMessage());
				return;
			}
									
			widget.results.clear();						
			widget.extractionTimePartial = 0;
			
			// Must be false before the thread starts, or the loop would exit at once; the slot is
			// emptied so the first frame comes from onNewFrame.
			widget.threadExtractingMustFinish = false;
		    widget.threadExtractingImage = null;
		    
		    widget.threadExtracting = new Thread(new Runnable() {
		    	@Override
		    	public void run() {
				
					while (! widget.threadExtractingMustFinish)
					{
						// While the slot is empty, the loop sleeps 1 ms per pass (below) and
						// checks again.
						if (widget.threadExtractingImage != null)
						{    	  
	
		    			  try {
			    			  long extractionStart = System.nanoTime();		    			  
			    			  final ExtractionResult extractionResult = widget.extractor.extractNextSmart(widget.threadExtractingImage.getFormat(), widget.threadExtractingImage.getExtractImageData(), widget.threadExtractingImage.getWidth(), widget.threadExtractingImage.getHeight(), widget.threadExtractingImage.getExtractRotation());			    			  
			    			  
				    		  widget.fpseCount++;
							  // Example: fpseCount 10 after 600 time units gives 10 / 0.6, about
							  // 16.7; the count restarts at 1 for the frame just processed.
							  if (widget.actualTime - widget.fpseTime > 500) {
								  widget.fpse = (widget.fpseCount / ((widget.actualTime - widget.fpseTime) / (float)1000));	
								  widget.fpseCount = 1;
								  widget.fpseTime = widget.actualTime;
							  }				    				  
				    		  
			    			  // Un diagnostico NotRated se trata como emulador.
			    			  SampleDiagnostic sampleDiagnostic = extractionResult.getSampleDiagnostic();
			    			  // Once a NotRated diagnostic is seen, isEmulator stays set for the
			    			  // rest of the session, and every later frame is treated as out of
			    			  // bounds.
			    			  if (widget.isEmulator || sampleDiagnostic == SampleDiagnostic.NotRated) {
			    				  widget.isEmulator = true;
			    				  widget.faceOutOfBounds = true; 
			    			  }
							  else if ( sampleDiagnostic == SampleDiagnostic.FaceTooClose ) 
							  {
								  widget.faceTooFar = false;
								  widget.faceTooClose = true;
								  widget.faceOutOfBounds = true;
							  }
							  else if ( sampleDiagnostic == SampleDiagnostic.FaceTooFar)
							  {
								  widget.faceTooFar = true;
								  widget.faceTooClose = false;
								  widget.faceOutOfBounds = true;
							  }
							  else if (sampleDiagnostic == SampleDiagnostic.Ok && extractionResult.getValidPatterns() > 0)		
							  {	
									// Elapsed nanoseconds divided by 1,000,000 give milliseconds;
									// this is measured only for frames that reach this branch.
									widget.lastExtractionTime = (System.nanoTime() - extractionStart) / 1000000;
									  
								  // La cara se considera fuera de los limites si el drawer no valida la cara y los ojos detectados.
								  final Point lefteye = new Point(extractionResult.getLeftEye().x, extractionResult.getLeftEye().y);
								  final Point righteye = new Point(extractionResult.getRightEye().x, extractionResult.getRightEye().y);
								  // Pitch, yaw, results and the screen-space face below are
								  // updated only for frames the drawer accepts; rejected frames
								  // leave the previous values in place.
								  widget.faceOutOfBounds = !widget.drawer.isValidExtractionResult(extractionResult.getFace(), lefteye, righteye);    
								  if (! widget.faceOutOfBounds)
								  {
									  widget.facePitch = extractionResult.getPitch();
									  widget.faceYaw = extractionResult.getYaw();
									  
									  widget.faceTooFar = false;
									  widget.faceTooClose = false;
											
									  widget.clockShowWarning = System.currentTimeMillis();
																			
									  widget.firstDetectionPerformed = true;																		  
																		  
									  if (widget.threadExtractingImage == null)
									  {
										  return;
									  }																		  									  
																		  
									  // Camera-space bounds used to rotate and map extractor
									  // coordinates; width and height come from the frame, not
									  // from the screen.
									  Rect cameraResolution = new Rect(0, 0, widget.threadExtractingImage.getWidth(), widget.threadExtractingImage.getHeight());
																		  									  
									  widget.lastFace = widget.rotateRect(extractionResult.getFace(), cameraResolution, widget.threadExtractingImage.getExtractRotation());
									  
									  widget.lastFaceInScreen.set(widget.fromCameraToScreen(extractionResult.getFace(), cameraResolution, widget.threadExtractingImage.getExtractRotation()));    
																		  
									  widget.threadExtractingImage.setExtractionResult(extractionResult);
									  widget.lastImage = widget.threadExtractingImage;
																
									  //Se agrega la imagen y el extractionResult en el array ordenado
									  widget.saveImageToResults(widget.results, widget.threadExtractingImage, 5);
										
								  	  // A 2x2 rectangle at the left eye is mapped to screen space
								  	  // only to read the eye's vertical position from its top
								  	  // edge.
								  	  Rect leftEyeRect = new Rect(extractionResult.getLeftEye().x, extractionResult.getLeftEye().y, extractionResult.getLeftEye().x + 2, extractionResult.getLeftEye().y + 2); 											
									  widget.eyesYLevel = widget.fromCameraToScreen(leftEyeRect, cameraResolution, widget.threadExtractingImage.getExtractRotation()).top;
									  
									  //DEBUG
										if (widget.debug) {		 								  											 							  								  	
										  if (widget.lastImage.getExtractionResult() != null)
										  {											 							  
										    widget.lastLeftEyeInScreen = widget.fromCameraToScreen(widget.lastImage.getExtractionResult().getLeftEye(), cameraResolution, widget.lastImage.getExtractRotation());
										    widget.lastRightEyeInScreen = widget.fromCameraToScreen(widget.lastImage.getExtractionResult().getRightEye(), cameraResolution, widget.lastImage.getExtractRotation());										  	
										 }																		  
									 }
								  
								  }
								  
							  }
			    			  else
			    			  {
			    				  widget.faceOutOfBounds = true;				    			  
			    			  }	
				    		  
						  } catch (ExtractorException e) {
								// Extraction errors are only printed; execution falls through to
								// clear the slot, so the next frame can still be taken.
								e.printStackTrace();
							} catch (ImagingException e) {
								e.printStackTrace();
							}
				    		  
		    			  //Al finalizar un proceso de extraccion es necesario que el flag quede en null ya que se necesita una nueva imagen para empezar el proceso nuevamente.
		    			  widget.threadExtractingImage = null;
				
					}
					else
					{
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
				}
				
				// Runs once the loop sees threadExtractingMustFinish, so the stream is stopped
				// from the worker thread itself.
				try {
					widget.extractor.stopStreamExtraction();
				} catch (ExtractorException e) {
					e.printStackTrace();
				}
								
		    		
		    	}
		    });					
					
			
			// The thread object is always built, but it is started only when extraction has a
			// positive duration.
			if (widget.extractionDuration > 0) 
			{
				widget.sendEvent("StateChange", state); 
				
				widget.threadExtracting.start();
			}	
		}
								
	}
	
	
	@Override
	public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera coreCamera) {
		
		// Measured from clockExtractionGlobal, set on entry from actualTime, so this limit covers
		// the whole session. The timeStamp below instead counts from clockExtraction.
		if (widget.actualTimeCamera - widget.clockExtractionGlobal > 20000)
		{
			widget.graph.sendMessage("Timeout");		
		}								
		else 
		{		
			
			//---------- Video Recording ------------
			if (!widget.recording) 
			{				
				// Recording starts only when a non-empty video filename is configured, and not
				// again while one is running.
				String videoFilename = widget.getConfiguration().getVideoFilename();
				if (! (videoFilename == null || videoFilename.equals("")))
	    			widget.startRecording();
			}
			
			//---------- Determine if thread must start ------------
			long timeStamp = widget.actualTimeCamera - widget.clockExtraction;
			
			//-------------------------
			//Evaluacion de las imagenes y procesamiento de las mismas en
			//otro thread para no trabar el bucle principal.
			//-------------------------			    				
			
			if ((widget.extractionDuration == 0) || (widget.extractionTimePartial  > widget.extractionDuration)){
				// Setting the flag lets the worker leave its loop while the graph moves on to the
				// finishing state.
				widget.threadExtractingMustFinish = true;  															
				widget.graph.sendMessage("AuthenticationFinished");
			}
			else {					
											
				// Filling the slot only when it is empty is what hands exactly one frame at a time
				// to the worker.
				if (widget.threadExtractingImage ==  null){
					
					//Thread must work
					widget.threadExtractingImage = new ExtractParams(widget.getContext(), data, timeStamp, widget.rotationCamera, widget.mPreviewSize.width, widget.mPreviewSize.height);
				}
			}
		}
       												
	}
	
	//Calculate a tiny 'hash' of the image that can be easily compared to other images
	private int imageHash(byte[] image, int nbPoints) {
		// Samples evenly spaced bytes from the first two thirds of the buffer, shifting each by
		// 128 into 0..255; the int sum is allowed to wrap. Example: length 600 gives sq 400, and
		// nbPoints 4 gives a step of 100, so bytes 0, 100, 200 and 300 are used. The step
		// sq/nbPoints must be at least 1 for the loop to advance.
		int res = 0;
		int sq = image.length*4/6;
		for (int i=0; i<sq; i+=sq/nbPoints) {
			int value = image[i] +128;
			res += (1+i) * (value+37) * 579571403; 
		}
		return res;
	
	}
	
	//Calculate a tiny 'histogram' of the image that can be easily compared to other images
	private float[] imageHistogram(byte[] image) {
		// Counts each byte of the first two thirds of the buffer into one of 256 bins (byte +
		// 128), then divides by that count so the bins sum to 1.
		int sq = image.length*4/6;
		float[] histogram = new float[256];
		for (int i=0; i< 256; i++) histogram[i]=0;
		for (int i=0; i < sq; i++) histogram[image[i]+128]++;
		for (int i=0; i < 256; i++) histogram[i] /=  sq;
		return histogram;
	}
	

	
	/**
	 * Nothing is painted in this state.
	 */
	@Override
	public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
		
		
	}
		
}
