/*
 * Lists pixel layouts with integer codes, from None as 0 to RGBA_32bpp as 8; Image passes them to
 * native code through getValue.
 */
package com.zaldedor.sdk.imaging;

public enum ImageFormat
{
	None 				(0),
	Gray_8bpp 			(1),
    RGB_24bpp 			(2),
    BGR_24bpp 			(3),
    ARGB_32bpp 			(4),
    YUV_NV21 			(5),
    ABGR_32bpp 			(6),
    BGRA_32bpp 			(7),
    RGBA_32bpp 			(8),
	;

	private int _value;

	private ImageFormat(int value) 
	{
		this._value = value;
	}

	public static int getValue(ImageFormat e)
	{
		if(e == null)
			throw new NullPointerException();

		return e._value;
	} 

	/**
	 * A negative code or one above 8 returns null, not None.
	 */
	public static ImageFormat getEnum(int value) 
	{
		for (int i = 0; i < ImageFormat.values().length; i++)
		{
			if(ImageFormat.values()[i]._value == value)
				return ImageFormat.values()[i];
		}

		return null;
	}


}
