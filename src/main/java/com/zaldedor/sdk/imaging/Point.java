/*
 * Plain mutable pair of float coordinates held in public fields.
 */
package com.zaldedor.sdk.imaging;

public class Point
{
	public float x;
	public float y;

	public Point(float x, float y)
	{
		this.x = x;
		this.y = y;
	}
}
