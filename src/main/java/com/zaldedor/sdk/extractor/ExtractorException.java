package com.zaldedor.sdk.extractor;

public class ExtractorException extends Exception
{
	private ExtractorExceptionType exceptionType;

	/**
	 * exceptionType is null when value matches no ExtractorExceptionType code.
	 */
	public ExtractorException(int value)
	{
		this.exceptionType = ExtractorExceptionType.getEnum(value);
	}

	public ExtractorExceptionType getExceptionType()
	{
		return this.exceptionType;
	}
}
