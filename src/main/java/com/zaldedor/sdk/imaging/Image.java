/*
 * Wraps a native image reached through ptr. An Image can be created empty and then filled with
 * initialize, built and filled in one step from raw bytes, or derived from another Image. Width
 * and height are read back from native code, and rotation returns an Image built natively.
 */
package com.zaldedor.sdk.imaging;

public class Image
{
	private long ptr = 0;
	static
	{
		System.loadLibrary("FPhi.Extractor");
	}

	public Image()
	{
		this.ptr = this.nCreate();
	}

	/**
	 * Adopts the given handle as is, so the same handle reaches nDestroy when this object is
	 * finalized.
	 */
	public Image(long ptr)
	{
		this.ptr = ptr;
	}

	/**
	 * Releases the native image this object owns, once, when it is collected.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		this.nDestroy(this.ptr);
		super.finalize();
	}

	/**
	 * The null check runs before nCreate2, so a null source never reaches native code.
	 */
	public Image(Image img)
	{
		if(img == null)
			throw new NullPointerException();
		
		this.ptr = this.nCreate2(img.ptr);
	}

	/**
	 * Both null checks come before any native allocation. Width and height go to native code
	 * unchecked, and format is sent as its int code, e.g. RGB_24bpp as 2.
	 */
	public Image(byte[] data, int width, int height, ImageFormat format)
	{
		if(data == null)
			throw new NullPointerException();

		if(format == null)
			throw new NullPointerException();

		this.ptr = this.nCreate();
		this.nInitialize(this.ptr, data, width, height, ImageFormat.getValue(format));
	}

	public long getPtr()
	{
		return this.ptr;
	}

	/**
	 * Refills the existing native image under the same handle; no new handle is created.
	 */
	public void initialize(byte[] data, int width, int height, ImageFormat format)
	{
		if(data == null)
			throw new NullPointerException();

		if(format == null)
			throw new NullPointerException();
		
		this.nInitialize(this.ptr, data, width, height, ImageFormat.getValue(format));
	}

	public int getHeight()
	{
		return this.nGetHeight(this.ptr);
	}

	public int getWidth()
	{
		return this.nGetWidth(this.ptr);
	}

    /**
     * angle is passed unchanged, and the returned Image comes from native code.
     */
    public Image rotateClockwise(int angle)
    {
        return this.nRotateClockwise(this.ptr, angle);
    }

	private native long nCreate();
	private native long nCreate2(long ptr);
	private native void nDestroy(long ptr);
	private native void nInitialize(long ptr, byte[] data, int width, int height, int format); 
	private native int nGetHeight(long ptr);
	private native int nGetWidth(long ptr);
	private native Image nRotateClockwise(long ptr, int angle);
}
