/*
 * Imaging error kinds with codes starting at 10000; ImagingException maps codes back through
 * getEnum.
 */
package com.zaldedor.sdk.imaging;

public enum ImagingExceptionType
{
	Undefined 				(10000),
    InvalidImage 			(10001),
    InvalidImageFormat 		(10002),
	;

	private int _value;

	private ImagingExceptionType(int value) 
	{
		this._value = value;
	}

	public static int getValue(ImagingExceptionType e)
	{
		if(e == null)
			throw new NullPointerException();

		return e._value;
	} 

	/**
	 * Scans the three constants; any code other than 10000 to 10002 gives null.
	 */
	public static ImagingExceptionType getEnum(int value) 
	{
		for (int i = 0; i < ImagingExceptionType.values().length; i++)
		{
			if(ImagingExceptionType.values()[i]._value == value)
				return ImagingExceptionType.values()[i];
		}

		return null;
	}
}
