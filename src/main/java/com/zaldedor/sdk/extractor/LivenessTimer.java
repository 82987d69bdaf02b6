/*
 * Wraps a native timer object that the Java side reaches only through ptr. Configuration
 * (setValues), sample input (add), status queries (isFull, getFps, getTimeLapse), reset and
 * evaluate each forward the handle to a native call. Every sample and all timing state live in the
 * native object. evaluate hands back a LivenessTimerDiagnostic object.
 */
package com.zaldedor.sdk.extractor;

public class LivenessTimer
{
	private long ptr;
	static
	{
		System.loadLibrary("FPhi.Extractor");
	}

	public LivenessTimer()
	{
		this.ptr = this.nCreate();
	}
	
	/**
	 * Adopts the given handle as is; finalize later passes it to nDestroy.
	 */
	public LivenessTimer(long p)
	{
		this.ptr = p;
	}

	public LivenessTimer(LivenessTimer x)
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
	
	/**
	 * The two-argument form calls nSetValues, while the three-argument overload calls
	 * nSetValuesOffset. They are separate native entry points, not one call with a default. The
	 * boolean comes straight from native code.
	 */
	public boolean setValues(int minSamplesInFrameList, int minTime)
	{
		return this.nSetValues(this.ptr, minSamplesInFrameList, minTime);
	}
	
	public boolean setValues(int minSamplesInFrameList, int framesToTestFps, int minTime)
	{
		return this.nSetValuesOffset(this.ptr, minSamplesInFrameList, framesToTestFps, minTime);
	}

	public int getTimeLapse()
	{
		return this.nGetTimeLapse(this.ptr);
	}

	public int getFps()
	{
		return this.nGetFps(this.ptr);
	}
	
	public void reset()
	{
		this.nReset(this.ptr);
	}

	/**
	 * No Java-side check on value; the native boolean is returned unchanged.
	 */
	public boolean add(int value)
	{
		return this.nAdd(this.ptr, value);
	}

	public boolean isFull()
	{
		return this.nIsFull(this.ptr);
	}

	/**
	 * Returns the object that native code creates; this wrapper keeps no reference to it.
	 */
	public LivenessTimerDiagnostic evaluate()
	{
		return this.nEvaluate(this.ptr);
	}
	
	private native long nCreate();
	private native long nCreate2(long ptr);
	private native void nDestroy(long ptr);
	private native boolean nSetValues(long ptr, int minSamplesInFrameList, int minTime);
	private native boolean nSetValuesOffset(long ptr, int minSamplesInFrameList, int framesToTestFps, int minTime);	
	private native int nGetTimeLapse(long ptr);
	private native int nGetFps(long ptr);
	private native void nReset(long ptr);
	private native boolean nAdd(long ptr, int value);
	private native boolean nIsFull(long ptr);
	private native LivenessTimerDiagnostic nEvaluate(long ptr);
}
