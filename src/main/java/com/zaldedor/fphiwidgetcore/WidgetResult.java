/*
 * Carries the outcome of one widget capture: diagnostics, template bytes, QR text, a facial score
 * and a statistics string, or else a WidgetException. It can be passed between components as a
 * Parcelable. writeToParcel and CREATOR.createFromParcel must stay in step. Each nullable field is
 * written as an int flag (1 present, 0 absent) followed by its data, in one fixed order. Captured
 * images are not part of the parcel: the image methods go through the WidgetPersistentData
 * singleton, so every instance reads and writes the same image store.
 */
package com.zaldedor.fphiwidgetcore;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaldedor.sdk.extractor.FinalDiagnostic;
import com.zaldedor.sdk.extractor.LivenessDiagnostic;
import com.zaldedor.sdk.extractor.TemplateInfo;

import java.util.List;

public class WidgetResult implements Parcelable {
	
	//Params
	private FinalDiagnostic finalDiagnostic;
	/**
	 * The full constructor clears this together with templateInfo when liveness fails; templateRaw
	 * is not cleared there.
	 */
	private byte[] template;
	private byte[] templateRaw;
	private TemplateInfo templateInfo;	
	private LivenessDiagnostic livenessDiagnostic;	
	private String QRData;
	private int bestImageFacialScoreDiagnostic;	
	private String statistics;	
	
	//Exception
	private WidgetException exception;
		
	public FinalDiagnostic getFinalDiagnostic() {        
		return finalDiagnostic;
	}
	
	@Deprecated
	public byte[] getTemplate() {
		return template;
	}

	public byte[] getTemplateRaw() {
		return templateRaw;
	}

	@Deprecated
	public TemplateInfo getTemplateInfo() {
		return templateInfo;
	}

	@Deprecated
	public LivenessDiagnostic getLivenessDiagnostic() {
		return livenessDiagnostic;
	}

	public String getQRData() {
		return QRData;
	}

	/**
	 * Returns the field bestImageFacialScoreDiagnostic; it stays 0 for results built with the
	 * empty or exception-only constructor.
	 */
	public int getFacialScoreDiagnostic() {
		return bestImageFacialScoreDiagnostic;
	}
	
	public String getStatistics() {
		return statistics;
	}
	
	/**
	 * Used by createFromParcel, which then fills the fields directly.
	 */
	public WidgetResult() {
	}

	public WidgetResult(WidgetException exception) {
		this.exception = exception;
	}	
	
	/**
	 * The stored score comes from facialScoreDiagnostic; exception stays null on this path.
	 */
	public WidgetResult(FinalDiagnostic finalDiagnostic, byte[] template, byte[] templateRaw, TemplateInfo templateInfo, LivenessDiagnostic livenessDiagnostic, String QRData, int facialScoreDiagnostic, String statistics)		
	{
		this.finalDiagnostic = finalDiagnostic;
		this.template = template;			
		this.templateRaw = templateRaw;		
		this.templateInfo = templateInfo;
		this.livenessDiagnostic = livenessDiagnostic;
		
		// Template and templateInfo are kept when the diagnostic is null, NotRated or
		// LivenessDetected. Any other LivenessDiagnostic value nulls both of them, while
		// templateRaw, QR data and statistics are still stored.
		if (livenessDiagnostic != null && livenessDiagnostic != LivenessDiagnostic.NotRated && livenessDiagnostic != LivenessDiagnostic.LivenessDetected)
		{
			//Si el template no tiene liveness correcto, no debe devolverse el template.
			this.template = null;
			this.templateInfo = null;
		}
		
		this.QRData = QRData;
		this.bestImageFacialScoreDiagnostic = facialScoreDiagnostic;
		this.statistics = statistics;
	}
	
	//Adds an image to the list of returned images.
	public void addImage(FPhiImage image)
	{
		// Goes to the shared singleton rather than to this object, so it shows up through every
		// WidgetResult's getImages.
		WidgetPersistentData.getInstance().addImage(image);		
	}	
		
	//Sets the best image that will be returned.
	public void setBestImage(FPhiImage image)
	{		
		WidgetPersistentData.getInstance().setBestImage(image);
	}		
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		 
		 if (template != null)
		 {
			 dest.writeInt(1);
			 // The explicit length lets the reader size the array first, because
			 // Parcel.readByteArray(byte[]) needs an array of exactly the stored length.
			 dest.writeInt(template.length);
			 dest.writeByteArray(template);
		 }
		 else
		 {
			 dest.writeInt(0); 
		 }
		 
		 if (templateRaw != null)
		 {
			 dest.writeInt(1);
			 dest.writeInt(templateRaw.length);
			 dest.writeByteArray(templateRaw);
		 }
		 else
		 {
			 dest.writeInt(0); 
		 }		 	 
		 		 
		 // Only the eyeglasses score and template score are written; createFromParcel rebuilds a
		 // new TemplateInfo from just those two floats.
		 if (templateInfo != null)
		 {
			 dest.writeInt(1);
			 dest.writeFloat(templateInfo.getEyeGlassesScore());
			 dest.writeFloat(templateInfo.getTemplateScore());
		 }
		 else
		 {
			 dest.writeInt(0); 
		 }
				 
		 if (this.finalDiagnostic != null)
		 {
			 dest.writeInt(1);
			 // Enums travel as their int values and are mapped back with getEnum on read.
			 dest.writeInt(FinalDiagnostic.getValue(this.finalDiagnostic));	  
		 }
		 else
		 {
			 dest.writeInt(0); 
		 }

		 if (this.livenessDiagnostic != null)
		 {
			 dest.writeInt(1);
			 dest.writeInt(LivenessDiagnostic.getValue(this.livenessDiagnostic));
		 }
		 else
		 {
			 dest.writeInt(0); 
		 }
		 
		 if (this.exception != null)
		 {
			 dest.writeInt(1);
			 dest.writeParcelable(exception, flags);
		 }
		 else
		 {
			 dest.writeInt(0); 
		 }
		 
		 if (this.QRData != null)
		 {
			 dest.writeInt(1);
			 dest.writeString(QRData);
		 }
		 else
		 {
			 dest.writeInt(0); 
		 }
		 
		 // These two are written without a flag; writeString carries null itself, so statistics
		 // may be null on both sides.
		 dest.writeInt(bestImageFacialScoreDiagnostic);		 
		 dest.writeString(statistics);
	}
	
	public static final Parcelable.Creator<WidgetResult> CREATOR = new Parcelable.Creator<WidgetResult>() {
	 @Override
	 public WidgetResult[] newArray(int size) {
	  return new WidgetResult[size];
	 }
	 
	 @Override
	 public WidgetResult createFromParcel(Parcel source) {
		 	WidgetResult wr = new WidgetResult();
		 	
		 	wr.templateInfo = null;
		 	
		 	if (source.readInt() != 0)
		 	{		 	
		 	  // Reads the length written before the array, then the array itself, matching the
		 	  // write side.
		 	  byte [] template = new byte[source.readInt()];
		 	  source.readByteArray(template);
		 	  wr.template = template;
		 	}
		 	
		 	if (source.readInt() != 0)
		 	{		 	
		 	  byte [] template = new byte[source.readInt()];
		 	  source.readByteArray(template);
		 	  wr.templateRaw = template;
		 	}
		 	
		 	// TemplateInfo is created here only when its flag was 1; otherwise it stays null as
		 	// set above.
		 	if (source.readInt() != 0)
		 	{
		 	  float eyeGlassesScore = source.readFloat();
		 	  float templateScore = source.readFloat();
		 	  wr.templateInfo = new TemplateInfo();
		 	  wr.templateInfo.setEyeGlassesScore(eyeGlassesScore);
		 	  wr.templateInfo.setTemplateScore(templateScore);
		 	}	 	

		 	if (source.readInt() != 0)
		 	{
		 	  wr.finalDiagnostic =  FinalDiagnostic.getEnum(source.readInt());
		 	}	
		 	
		 	if (source.readInt() != 0)
		 	{
		 	  wr.livenessDiagnostic = LivenessDiagnostic.getEnum(source.readInt());
		 	}	
		 	
		 	if (source.readInt() != 0)
		 	{	 	  		 	  
		 	  // The exception's own class loader is passed so its Parcelable creator can be found.
		 	  wr.exception = source.readParcelable(WidgetException.class.getClassLoader());
		 	}	

		 	if (source.readInt() != 0)
		 	{		 	  
		 	  wr.QRData = source.readString();
		 	}	
		 	
		 	wr.bestImageFacialScoreDiagnostic = source.readInt();
		 	
		 	wr.statistics = source.readString();
		 	
	        return wr;
	 }

	};
	 
	 /**
	  * Reads the singleton store, so the list reflects what was last added there, not state held
	  * by this result.
	  */
	 public List<FPhiImage> getImages() {
			return WidgetPersistentData.getInstance().getImageList();		
	 }
	 
 	public FPhiImage getBestImage() {
 		return WidgetPersistentData.getInstance().getBestImage();
 	}
	 
	public FPhiImage getBestImageCropped() {
		return WidgetPersistentData.getInstance().getBestImageCropped();
	}	
	
	public WidgetException getException() {
		return exception;
	}
	
	public void setException(WidgetException exception) {
		this.exception = exception;
	}
}
