/*
 * Checked exception that carries an ImagingExceptionType, built either from the enum or from its
 * integer code.
 */
package com.zaldedor.sdk.imaging;

public class ImagingException extends Exception
{
	private ImagingExceptionType exceptionType;
	
	/**
	 * Unknown codes leave the type null, e.g. 10001 gives InvalidImage but 5 gives null.
	 */
	public ImagingException(int value)
	{
		this.exceptionType = ImagingExceptionType.getEnum(value);
	}

	public ImagingException(ImagingExceptionType exceptionValue)
	{
		this.exceptionType = exceptionValue;
	}
	
	public ImagingExceptionType getExceptionType()
	{
		return this.exceptionType;
	}

}
