/*
 * Holds an eye-glasses score and a template score in a native object reached through ptr. Each
 * getter and setter forwards the handle and a float, and finalize releases the native object.
 */
package com.zaldedor.sdk.extractor;

public class TemplateInfo
{
	private long ptr;
	static
	{
		System.loadLibrary("FPhi.Extractor");
	}

	public TemplateInfo()
	{
		this.ptr = this.nCreate();
	}
	
	/**
	 * Takes over the handle as given; finalize later passes it to nDestroy.
	 */
	public TemplateInfo(long p)
	{
		this.ptr = p;
	}

	public TemplateInfo(TemplateInfo x)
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
	
	public float getEyeGlassesScore()
	{
		return this.nGetEyeGlassesScore(this.ptr);
	}
	
	/**
	 * No range check is made on the Java side; the score goes to native code as given.
	 */
	public void setEyeGlassesScore(float score)
	{
		this.nSetEyeGlassesScore(this.ptr, score);
	}
	
	public float getTemplateScore()
	{
		return this.nGetTemplateScore(this.ptr);
	}
	
	public void setTemplateScore(float score)
	{
		this.nSetTemplateScore(this.ptr, score);
	}

	private native long nCreate();
	private native long nCreate2(long ptr);
	private native void nDestroy(long ptr);
	private native float nGetEyeGlassesScore(long ptr);
	private native void nSetEyeGlassesScore(long ptr, float score);
	private native float nGetTemplateScore(long ptr);
	private native void nSetTemplateScore(long ptr, float score);
}
