/*
 * Holds a liveness outcome, a penalty and a head movement in a native object reached through a
 * long handle. Each accessor forwards the handle to a native method. Enum values cross the
 * boundary as ints through the enums' getValue and getEnum. The native object stays alive until
 * finalize passes the handle to nDestroy.
 */
package com.zaldedor.sdk.extractor;

public class LivenessResult
{
	/**
	 * Native handle that each getter and setter uses and that finalize releases.
	 */
	private long ptr;
	static
	{
		// Runs once, when the class is loaded and before any native method here is invoked; a
		// missing library raises UnsatisfiedLinkError.
		System.loadLibrary("FPhi.Extractor");
	}

	public LivenessResult()
	{
		this.ptr = this.nCreate();
	}

    /**
     * Adopts the given handle as is, so this object's finalize will also pass it to nDestroy.
     */
    public LivenessResult(long p)
	{
		this.ptr = p;
	}

	/**
	 * A null source throws before native code runs; otherwise native code returns the handle for
	 * this wrapper, derived from x's handle.
	 */
	public LivenessResult(LivenessResult x)
	{
		if(x == null)
			throw new NullPointerException();

		this.ptr = this.nCreate2(x.ptr);
	}

	@Override
	protected void finalize() throws Throwable
	{
		this.nDestroy(this.ptr);
		super.finalize();
	}

	public long getPtr()
	{
		return this.ptr;
	}


    public LivenessDiagnostic getLivenessDiagnostic()
	{
		// An int the enum does not define comes back as null.
		return LivenessDiagnostic.getEnum(this.nGetLivenessDiagnostic(this.ptr));
	}

	public void setLivenessDiagnostic(LivenessDiagnostic livenessDiagnostic)
	{
		if(livenessDiagnostic == null)
			throw new NullPointerException();
		
	    this.nSetLivenessDiagnostic(this.ptr, LivenessDiagnostic.getValue(livenessDiagnostic));
	}

    public int getPenalty()
	{
		return this.nGetPenalty(this.ptr);
	}

	public void setPenalty(int Penalty)
	{
	    this.nSetPenalty(this.ptr, Penalty);
	}

	public LivenessHeadMovement getLivenessHeadMovement()
	{
		// Native codes outside 0 to 4 map to null, not None.
		return LivenessHeadMovement.getEnum(this.nGetLivenessHeadMovement(this.ptr));
	}

    public void setLivenessHeadMovement(LivenessHeadMovement livenessHeadMovement)
	{
		if(livenessHeadMovement == null)
			throw new NullPointerException();
		
	    this.nSetLivenessHeadMovement(this.ptr, LivenessHeadMovement.getValue(livenessHeadMovement));
	}

	
	private native long nCreate();
	private native long nCreate2(long ptr);
	private native void nDestroy(long ptr);
    private native int nGetLivenessDiagnostic(long ptr);
    private native void nSetLivenessDiagnostic(long ptr, int livenessDiagnostic);
    private native int nGetPenalty(long ptr);
    private native void nSetPenalty(long ptr, int Penalty);
    private native int nGetLivenessHeadMovement(long ptr);
    private native void nSetLivenessHeadMovement(long ptr, int livenessHeadMovement);
}
