/*
 * Wraps a native extraction result behind a long handle, and each accessor forwards to a native
 * call. On the way, accessors convert Android Rect and Point to and from the SDK's Rectangle and
 * Point, and enums to and from their integer codes. The only Java field is the handle, so every
 * getter reads the current native value. Parcelable support writes the fields in a fixed order,
 * and the Parcel constructor rebuilds a fresh native object by reading them back in that same
 * order through the setters, so a change on one side must be mirrored on the other.
 */
package com.zaldedor.sdk.extractor;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.zaldedor.sdk.imaging.Rectangle;

/**
 * A class that represents an ExtractionResult
 */
public class ExtractionResult implements Parcelable
{

    static {
        // Loads the native library when the class is first initialised, before any native method
        // below can run.
        System.loadLibrary("FPhi.Extractor");
    }

    /**
     * Handle to the native result object; every accessor passes it to native code and finalize
     * releases it, so it must stay valid for the wrapper's whole lifetime.
     */
    private long ptr;

    private native long nCreate();

    private native void nDestroy(long srcNative);

    /**
     * The native face rectangle is x, y, width, height; getFace and setFace convert it to and from
     * Android's left, top, right, bottom.
     */
    private native Rectangle nGetFace(long srcNative);

    private native void nSetFace(long srcNative,Rectangle rcFace);

    private native boolean nGetFaceAvailable(long srcNative);

    private native void nSetFaceAvailable(long srcNative,boolean bFaceAvailable);

    /**
     * Diagnostics cross the native boundary as ints; the public accessors convert them with each
     * enum's getValue and getEnum.
     */
    private native int nGetFinalDiagnostic(long srcNative);

    private native void nSetFinalDiagnostic(long srcNative,int finalDiagnostic);

    private native com.zaldedor.sdk.imaging.Point nGetLeftEye(long srcNative);

    private native void nSetLeftEye(long srcNative,com.zaldedor.sdk.imaging.Point ptLeftEye);

    private native boolean nGetLeftEyeAvailable(long srcNative);

    private native void nSetLeftEyeAvailable(long srcNative,boolean bLeftEyeAvailable);

    private native com.zaldedor.sdk.imaging.Point nGetRightEye(long srcNative);

    private native void nSetRightEye(long srcNative,com.zaldedor.sdk.imaging.Point ptRightEye);

    private native boolean nGetRightEyeAvailable(long srcNative);

    private native void nSetRightEyeAvailable(long srcNative,boolean bRightEyeAvailable);

    private native int nGetSampleDiagnostic(long srcNative);

    private native void nSetSampleDiagnostic(long srcNative, int diagnostic);

    private native byte[] nGetTemplate(long srcNative);

    private native void nSetTemplate(long srcNative,byte[] byTemplate);

    private native int nGetValidPatterns(long srcNative);

    private native void nSetValidPatterns(long srcNative,int validPatterns);


    private native float nGetFacialScore(long nativeObject);

    private native void nSetFacialScore(long nativeObject,float facialScore);


    private native int nGetFaceStabilizedStatus(long nativeObject);

    private native void nSetFaceStabilizedStatus(long nativeObject,int faceStabilizedStatus);

    private native int nGetLivenessDiagnostic(long nativeObject);

    private native void nSetLivenessDiagnostic(long nativeObject,int livenessDiagnostic);

    /**
     * The getter returns a Java TemplateInfo, whereas the setter takes the native pointer of a
     * TemplateInfo obtained through getPtr.
     */
    private native TemplateInfo nGetTemplateInfo(long nativeObject);

    private native void nSetTemplateInfo(long nativeObject,long pTemplateInfo);

    /**
     * Raw template bytes are kept apart from the template and are parcelled whatever the final
     * diagnostic.
     */
    private native byte[] nGetTemplateRaw(long nativeObject);

    private native void nSetTemplateRaw(long nativeObject,byte[] byTemplateRaw);

    private native float nGetYaw(long nativeObject);

    private native void nSetYaw(long nativeObject,float yaw);

    private native float nGetPitch(long nativeObject);

    private native void nSetPitch(long nativeObject,float pitch);

    private native int nGetLivenessImageIndex(long nativeObject);

    private native void nSetLivenessImageIndex(long nativeObject,int livenessImageIndex);

    private native int nGetFacialScoreDiagnostic(long nativeObject);

    private native void nSetFacialScoreDiagnostic(long nativeObject,int facialScoreDiagnostic);

    public ExtractionResult()
    {
        // Creates a new native object that this wrapper owns and later destroys.
        ptr = nCreate();
    }

    public ExtractionResult(long srcNative )
    {
        // Adopts an existing native handle; finalize destroys it too, so the caller hands
        // ownership of that handle to this wrapper.
        ptr = srcNative;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them and applies each one through
     * a setter onto a freshly created native object.
     */
    public ExtractionResult(Parcel parcel) throws ExtractorException {
        if(parcel == null) {
            throw new NullPointerException();
        }

        // The native object must exist before any setter below uses ptr.
        ptr = nCreate();

        // A leading int flags whether a face rectangle follows; 0 means no coordinates were
        // written and the face stays unset.
        if( parcel.readInt() != 0 ) {
            // written as left, top, right, bottom
            setFace(new Rect(parcel.readInt(),parcel.readInt(),parcel.readInt(),parcel.readInt()));
        }

        // Flags are written as 1 or 0, and any other value reads as false.
        setFaceAvailable( parcel.readInt() == 1 );
        // The parcel holds the Java ordinal, not the native code, so readOrdinal indexes values()
        // directly before the setter converts to the native value.
        setFinalDiagnostic(readOrdinal(parcel, FinalDiagnostic.values()));

        // Same presence-flag scheme as the face: a nonzero int means x and y follow.
        if( parcel.readInt() != 0 ) {
            com.zaldedor.sdk.imaging.Point leftEye = new com.zaldedor.sdk.imaging.Point(parcel.readInt(),parcel.readInt());
            setLeftEye(new Point((int) leftEye.x, (int) leftEye.y));
        }

        setLeftEyeAvailable( parcel.readInt() == 1 );

        if( parcel.readInt() != 0 ) {
            com.zaldedor.sdk.imaging.Point rightEye = new com.zaldedor.sdk.imaging.Point(parcel.readInt(),parcel.readInt());
            setRightEye(new Point((int) rightEye.x, (int) rightEye.y));
        }

        setRightEyeAvailable( parcel.readInt() == 1 );
        setSampleDiagnostic(readOrdinal(parcel, SampleDiagnostic.values()));

        setValidPatterns( parcel.readInt() );

        // The template block exists in the parcel only when the final diagnostic is
        // TemplateCreated, so this check depends on setFinalDiagnostic having run above.
        if( this.getFinalDiagnostic() == FinalDiagnostic.TemplateCreated )
        {
            // This explicit length comes before writeByteArray's own length-prefixed data, and
            // readByteArray checks that its prefix equals this array's size.
            int length = readLength(parcel);

            // A length of 0, or a negative one, stores no template.
            if( length > 0 )
            {
                byte[] template = new byte[length];
                parcel.readByteArray( template );
                setTemplate(template);
            }
            else{
                setTemplate(null);
            }
        }

        setLivenessDiagnostic(readOrdinal(parcel, LivenessDiagnostic.values()));


        // A new TemplateInfo collects the two scores, and its native pointer is then handed over
        // by setTemplateInfo.
        TemplateInfo templateInfo = new TemplateInfo();

        // Eyeglasses score first, then template score, matching the writer.
        templateInfo.setEyeGlassesScore( parcel.readFloat());
        templateInfo.setTemplateScore( parcel.readFloat() );
        setTemplateInfo(templateInfo);

        setFacialScore( parcel.readFloat() );
        setFaceStabilized( parcel.readInt() );

        // The raw template is always written, so its length is read without any diagnostic check.
        int length = readLength(parcel);

        if( length > 0 )
        {
            byte[] templateRaw = new byte[length];
            parcel.readByteArray( templateRaw );
            setTemplateRaw(templateRaw);
        }
        else{
            setTemplateRaw(null);
        }

        // The trailing scalars follow in writeToParcel's order, so they must be read last.
        setYaw( parcel.readFloat() );
        setPitch( parcel.readFloat() );
        setLivenessImageIndex( parcel.readInt() );
        setFacialScoreDiagnostic( parcel.readInt() );
    }

    /**
     * Maps an ordinal read from the parcel onto the given enum constants and rejects out-of-range
     * input; with four constants, for example, an ordinal of 4 or -1 throws
     * BadParcelableException.
     */
    private static <T> T readOrdinal(Parcel parcel, T[] values)
    {
        int ordinal = parcel.readInt();
        if( ordinal < 0 || ordinal >= values.length )
        {
            throw new BadParcelableException("Invalid enum ordinal: " + ordinal);
        }
        return values[ordinal];
    }

    /**
     * Reads an array length and rejects it when it exceeds the bytes still unread; for example,
     * 5000 with 100 bytes remaining throws. Zero and negative values pass through, and callers
     * treat them as absent.
     */
    private static int readLength(Parcel parcel)
    {
        int length = parcel.readInt();
        if( length > parcel.dataAvail() )
        {
            throw new BadParcelableException("Invalid array length: " + length);
        }
        return length;
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the native object when the wrapper is collected, including handles adopted
        // through the long constructor.
        nDestroy(ptr);
        super.finalize();
    }

    /**
     * Detected face (coordinates fullImage)
     * @return Detected face
     */
    public Rect getFace()
    {

        Rect recRetval = null;

        Rectangle recDetected = nGetFace(ptr);

        // Converts native x, y, width, height to Android edges; for example, (10, 20, 30, 40)
        // becomes Rect(10, 20, 40, 60). The method returns null when native code returns no
        // rectangle.
        if(recDetected !=null)
        {
            recRetval = new Rect(recDetected.x,recDetected.y,recDetected.x + recDetected.width,recDetected.y + recDetected.height);
        }

        return recRetval;
    }

    /**
     * Detected face ( coordinates fullImage)
     * @param rcFace Detected face
     * @throws ExtractorException
     */
    public void setFace(Rect rcFace) throws ExtractorException {

        if(rcFace == null)
        {
            throw new NullPointerException();
        }
        // Android's width() is right minus left, so Rect(10, 20, 40, 60) goes back to
        // Rectangle(10, 20, 30, 40).
        Rectangle rect = new Rectangle(rcFace.left,rcFace.top,rcFace.width(),rcFace.height());

        nSetFace(ptr,rect);
    }

    /**
     * Face available.
     * @return Current State
     */
    public boolean getFaceAvailable() {
        return nGetFaceAvailable(ptr);
    }

    /**
     * Face available.
     * @param bFaceAvailable Status
     */
    public void setFaceAvailable(boolean bFaceAvailable)
    {
        nSetFaceAvailable(ptr,bFaceAvailable);
    }

    /**
     * Final diagnostic.
     * @return Current State
     * @throws ExtractorException EnumOutOfRangeException
     */
    public FinalDiagnostic getFinalDiagnostic() throws ExtractorException {
        // Translates the native integer code through FinalDiagnostic.getEnum.
        return  FinalDiagnostic.getEnum(nGetFinalDiagnostic(ptr));
    }

    /**
     * Final diagnostic.
     * @param finaldiagnostic Final diagnostic
     * @throws ExtractorException EnumOutOfRangeException
     */
    public void setFinalDiagnostic(FinalDiagnostic finaldiagnostic) throws ExtractorException {
        if(finaldiagnostic == null)
        {
            throw new NullPointerException();
        }
            // Stores the enum's native code from getValue, not its ordinal.
            nSetFinalDiagnostic(ptr, FinalDiagnostic.getValue(finaldiagnostic));
    }

    /**
     * @return Left Eye Detected (coordinates fullImage)
     */
    public Point getLeftEye() {

        Point ptRetval = null;

        com.zaldedor.sdk.imaging.Point ptLeftEye = nGetLeftEye(ptr);

        // Returns null when native code returns no point; otherwise the coordinates are cast to
        // int for the Android Point.
        if(ptLeftEye !=null)
        {
            ptRetval = new Point((int)ptLeftEye.x, (int)ptLeftEye.y );
        }

        return ptRetval;
    }

    /**
     * Left Eye Detected (coordinates fullImage)
     * @param ptLeftEye Point
     * @throws ExtractorException
     */
    public void setLeftEye(Point ptLeftEye) throws ExtractorException
    {
        if(ptLeftEye == null)
        {
            throw new NullPointerException();
        }

        // Wraps the Android coordinates in the SDK Point type that the native setter expects.
        com.zaldedor.sdk.imaging.Point  point = new com.zaldedor.sdk.imaging.Point(ptLeftEye.x, ptLeftEye.y);
        nSetLeftEye(ptr, point );
    }

    /**
     * Left eye detected.
     * @return Status
     */
    public boolean getLeftEyeAvailable()
    {
        return nGetLeftEyeAvailable(ptr);
    }

    /**
     * Left eye detected.
     * @param bLeftEyeAvailable Status
     */
    public void setLeftEyeAvailable(boolean bLeftEyeAvailable)
    {
        nSetLeftEyeAvailable(ptr,bLeftEyeAvailable);
    }

    /**
     * Right Eye Detected (coordinates fullImage)
     * @return Point
     */
    public Point getRightEye()
    {
        Point ptRetval = null;

        com.zaldedor.sdk.imaging.Point ptRightEye = nGetRightEye(ptr);

        // Same null-or-cast conversion as the left eye.
        if(ptRightEye !=null)
        {
            ptRetval = new Point( (int)ptRightEye.x, (int)ptRightEye.y );
        }

        return ptRetval;
    }

    /**
     * Right Eye Detected (coordinates fullImage)
     * @param ptRightEye Point
     * @throws ExtractorException
     */
    public void setRightEye(Point ptRightEye) throws ExtractorException {

        if(ptRightEye == null)
        {
            throw new NullPointerException();
        }

        com.zaldedor.sdk.imaging.Point  point = new com.zaldedor.sdk.imaging.Point(ptRightEye.x, ptRightEye.y);
        nSetRightEye(ptr, point );
    }

    /**
     * Right eye detected.
     * @param bRightEyeAvailable Status
     */
    public void setRightEyeAvailable(boolean bRightEyeAvailable){

        nSetRightEyeAvailable(ptr,bRightEyeAvailable);
    }

    /**
     * Right eye detected.
     * @return Available
     */
    public boolean getRightEyeAvailable() {
        return nGetRightEyeAvailable(ptr);
    }

    /**
     * Sample diagnostic.
     * @return SampleDiagnostic
     * @throws ExtractorException EnumOutOfRangeException
     */
    public SampleDiagnostic getSampleDiagnostic() throws ExtractorException {
        return SampleDiagnostic.getEnum(nGetSampleDiagnostic(ptr));
    }

    /**
     *  Sample Final Diagnostic
     * @param diagnostic SampleExtractionDiagnostic
     * @throws ExtractorException EnumOutOfRangeException
     */
    public void setSampleDiagnostic(SampleDiagnostic diagnostic) throws ExtractorException
    {
        if(diagnostic == null)
        {
            throw new NullPointerException();
        }

        // Passes the native code from getValue, while the parcel format uses the ordinal.
        nSetSampleDiagnostic(ptr, SampleDiagnostic.getValue(diagnostic));

    }

    /**
     * @return Array bytes
     */
    public byte[] getTemplate()
    {
        return  nGetTemplate(ptr);
    }

    /**
     * Template.
     * @param byTemplate Array bytes
     */
    public void setTemplate(byte[] byTemplate){
        nSetTemplate(ptr,byTemplate);
    }

    /**
     * Valid patterns.
     * @return number patterns
     */
    public int getValidPatterns()
    {
        return nGetValidPatterns(ptr);
    }

    /**
     * Valid patterns.
     * @param validPatterns number patterns
     */
    public void setValidPatterns(int validPatterns) {
        nSetValidPatterns(ptr,validPatterns);
    }

    /**
     * Facial score.
     * @return Facial score
     */
    public float getFacialScore()
    {
        return nGetFacialScore(ptr);
    }

    /**
     * Facial score.
     * @param facialScore Facial score
     */
    public void setFacialScore(float facialScore)
    {
        nSetFacialScore(ptr,facialScore);
    }


    /**
     * Face stabilized status.
     * @param nStatus Status
     */
    public void setFaceStabilized(int nStatus)
    {
        nSetFaceStabilizedStatus(ptr,nStatus);
    }

    /**
     * Face stabilized status.
     * @return Status
     */
    public int getFaceStabilizedStatus()
    {
        return nGetFaceStabilizedStatus(ptr);
    }

    /**
     * Liveness diagnostic.
     * @return Liveness diagnostic
     * @throws ExtractorException EnumOutOfRangeException
     */
    public LivenessDiagnostic getLivenessDiagnostic() throws ExtractorException {
        return LivenessDiagnostic.getEnum(nGetLivenessDiagnostic(ptr));
    }

    /**
     * Liveness diagnostic.
     * @param diagnostic Liveness Diagnostic
     * @throws ExtractorException EnumOutOfRangeException
     */
    public void setLivenessDiagnostic(LivenessDiagnostic diagnostic) throws ExtractorException
    {
        if(diagnostic == null)
        {
            throw new NullPointerException();
        }
        nSetLivenessDiagnostic(ptr, LivenessDiagnostic.getValue(diagnostic));
    }

    /**
     * Template information.
     * @return Template information
     * @throws ExtractorException
     */
    public TemplateInfo getTemplateInfo() throws ExtractorException {

        TemplateInfo pTemplateInfo = nGetTemplateInfo(ptr);

        TemplateInfo templateInfo = null;

        // Copies both scores into a new TemplateInfo rather than returning the object built by
        // native code; null from native code yields null.
        if(pTemplateInfo !=null) {
            templateInfo = new TemplateInfo();

            templateInfo.setEyeGlassesScore(pTemplateInfo.getEyeGlassesScore());
            templateInfo.setTemplateScore(pTemplateInfo.getTemplateScore());
        }

        return templateInfo;
    }

    /**
     * Template Information.
     * @param templateInfo Template information
     * @throws ExtractorException
     */
    public void setTemplateInfo(TemplateInfo templateInfo) throws ExtractorException {

        if(templateInfo == null)
        {
            throw new NullPointerException();
        }

        // Passes the TemplateInfo's native pointer, not the Java object.
        nSetTemplateInfo( ptr, templateInfo.getPtr() );
    }

    /**
     * Raw Template
     * @return Get Raw template
     */
    public byte[] getTemplateRaw()
    {
        return nGetTemplateRaw(ptr);
    }

    /**
     * Raw Template
     * @param byTemplateRaw RawTemplate
     */
    public void setTemplateRaw(byte[] byTemplateRaw )
    {
        nSetTemplateRaw(ptr,byTemplateRaw);
    }

    /**
     * Yaw
     * @return YawZ
     */
    public float getYaw(){
        return nGetYaw(ptr);
    }

    /**
     * Yaw
     * @param fYawZ value
     */
    public void setYaw(float fYawZ)
    {
        nSetYaw(ptr,fYawZ);
    }

    /**
     * Pitch
     * @return PitchX
     */
    public float getPitch()
    {
        return nGetPitch(ptr);
    }

    /**
     * Pitch
     * @param fPitchX value
     */
    public void setPitch(float fPitchX)
    {
        nSetPitch(ptr,fPitchX);
    }

    /**
     * Index of the frame used to obtain the liveness.
     * @return LivenessFrame
     */
    public int getLivenessImageIndex()
    {
        return nGetLivenessImageIndex(ptr);
    }

    /**
     * Index of the frame used to obtain the liveness.
     * @param nFrame value
     */
    public void setLivenessImageIndex(int nFrame)
    {
        nSetLivenessImageIndex(ptr,nFrame);
    }


    /**
     * Score that indicates if there is a face in the image.
     * @return Score
     */
    public int getFacialScoreDiagnostic(){
        return nGetFacialScoreDiagnostic(ptr);
    }

    /**
     * Score that indicates if there is a face in the image.
     * @param faceScoreDiagnostic the score
     */
    public void setFacialScoreDiagnostic(int faceScoreDiagnostic)
    {
        nSetFacialScoreDiagnostic(ptr,faceScoreDiagnostic);
    }

    /**
     * Rebuilds an instance through the Parcel constructor. An ExtractorException is printed and
     * null is returned, while BadParcelableException, being unchecked, reaches the caller.
     */
    public static final Creator<ExtractionResult> CREATOR = new Creator<ExtractionResult>() {
        @Override
        public ExtractionResult[] newArray(int size) {
            return new ExtractionResult[size];
        }

        @Override
        public ExtractionResult createFromParcel(Parcel parcel) {
            ExtractionResult extractionResult = null;

            try{

                extractionResult = new ExtractionResult(parcel);
            }
            catch (ExtractorException exception) {
                exception.printStackTrace();
            }

            return extractionResult;
        }
    };

            @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Writes each field in the fixed order the Parcel constructor reads; each getter queries
     * native code, so repeated calls such as getFace() re-read the current native value.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        if (parcel == null) {
            throw new NullPointerException();
        }

        // Presence flag first, then left, top, right, bottom only when a face exists, which is the
        // layout the reader expects.
        parcel.writeInt( (getFace() == null) ? 0 : 1 );
        if( getFace() != null) {
            parcel.writeInt( getFace().left );
            parcel.writeInt( getFace().top );
            parcel.writeInt( getFace().right );
            parcel.writeInt( getFace().bottom );
        }

        parcel.writeInt( getFaceAvailable() ? 1:0 );
        try{
            // Writes the Java ordinal, which readOrdinal maps back through values().
            parcel.writeInt(getFinalDiagnostic().ordinal());
        }catch(ExtractorException e) {e.printStackTrace();}

        // Presence flag, then x and y, mirroring the reader's check for a nonzero flag.
        parcel.writeInt( (getLeftEye() == null) ? 0 : 1 );
        if( getLeftEye() != null) {
            parcel.writeInt(getLeftEye().x);
            parcel.writeInt(getLeftEye().y);
        }

        parcel.writeInt( getLeftEyeAvailable() ? 1:0 );

        parcel.writeInt( (getRightEye() == null) ? 0 : 1 );
        if( getRightEye() != null) {
            parcel.writeInt(getRightEye().x);
            parcel.writeInt(getRightEye().y);
        }

        parcel.writeInt( getRightEyeAvailable() ? 1:0 );

        try{
            parcel.writeInt(getSampleDiagnostic().ordinal());
        }catch(ExtractorException e) {e.printStackTrace();}

        parcel.writeInt(getValidPatterns());

        try{
            // Template bytes are written only for TemplateCreated, matching the reader's check; a
            // null template is written as length 0.
            if( getFinalDiagnostic() == FinalDiagnostic.TemplateCreated )
            {
                if( getTemplate() != null  )
                {
                    parcel.writeInt( getTemplate().length );
                    parcel.writeByteArray( getTemplate() );
                }
                else {
                    parcel.writeInt( 0 );
                }
            }
        }catch (ExtractorException e) {e.printStackTrace();}

        try{
            parcel.writeInt(getLivenessDiagnostic().ordinal());
        }catch(ExtractorException e) {e.printStackTrace();}

        try {
            // Eyeglasses score then template score, the order the reader restores them.
            parcel.writeFloat(getTemplateInfo().getEyeGlassesScore());
            parcel.writeFloat(getTemplateInfo().getTemplateScore());
        }catch(ExtractorException e) {e.printStackTrace();}

        parcel.writeFloat(getFacialScore());
        parcel.writeInt(getFaceStabilizedStatus());

        // The raw template block is always written: its length then its bytes, or just 0 when
        // absent.
        if( getTemplateRaw() != null  )
        {
            parcel.writeInt( getTemplateRaw().length );
            parcel.writeByteArray( getTemplateRaw() );
        }
        else {
            parcel.writeInt( 0 );
        }
        // The final scalars must stay in the order the reader consumes them.
        parcel.writeFloat(getYaw());
        parcel.writeFloat(getPitch());
        parcel.writeInt(getLivenessImageIndex());
        parcel.writeInt(getFacialScoreDiagnostic());
    }
}
