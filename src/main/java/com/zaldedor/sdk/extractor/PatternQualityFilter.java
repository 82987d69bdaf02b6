/*
 * Names filter levels Off to High with codes 0 to 3 and converts both ways for native calls.
 */
package com.zaldedor.sdk.extractor;

public enum PatternQualityFilter
{
      Off (0),
      Low (1),
      Medium (2),
      High (3),

	;

	private int _value;

	private PatternQualityFilter(int value) 
	{
		this._value = value;
	}

	public static int getValue(PatternQualityFilter e)
	{
		if(e == null)
			throw new NullPointerException();

		return e._value;
	} 

	/**
	 * Returns null for any code other than 0 to 3, e.g. 4.
	 */
	public static PatternQualityFilter getEnum(int value) 
	{
		for (int i = 0; i < PatternQualityFilter.values().length; i++)
		{
			if(PatternQualityFilter.values()[i]._value == value)
				return PatternQualityFilter.values()[i];
		}

		return null;
	}


}
