/*
 * Exposes a relative fps error and a performance figure stored in a native object;
 * LivenessTimer.evaluate returns instances of this class. Each accessor forwards the handle to a
 * native getter or setter, and finalize releases the native object.
 */
package com.zaldedor.sdk.extractor;

public class LivenessTimerDiagnostic
{
	private long ptr;
	static
	{
		System.loadLibrary("FPhi.Extractor");
	}

	public LivenessTimerDiagnostic()
	{
		this.ptr = this.nCreate();
	}
	
	/**
	 * Adopts the given handle as is, so finalize will pass it to nDestroy.
	 */
	public LivenessTimerDiagnostic(long p)
	{
		this.ptr = p;
	}

	public LivenessTimerDiagnostic(LivenessTimerDiagnostic x)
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
	
	public float getRelativeFpsError()
	{
		return this.nGetRelativeFpsError(this.ptr);
	}
	
	public void setRelativeFpsError(float fpsError)
	{
		this.nSetRelativeFpsError(this.ptr, fpsError);
	}
	
	/**
	 * nGetPerformanceGoodness yields an int, which is widened to float on return; the setter
	 * likewise takes an int.
	 */
	public float getPerformanceGoodness()
	{
		return this.nGetPerformanceGoodness(this.ptr);
	}
	
	public void setPerformanceGoodness(int relativePerformance)
	{
		this.nSetPerformanceGoodness(this.ptr, relativePerformance);
	}

	private native long nCreate();
	private native long nCreate2(long ptr);
	private native void nDestroy(long ptr);
	private native float nGetRelativeFpsError(long ptr);
	private native void nSetRelativeFpsError(long ptr, float fpsError);
	private native int nGetPerformanceGoodness(long ptr);
	private native void nSetPerformanceGoodness(long ptr, int relativePerformance);
	
}
