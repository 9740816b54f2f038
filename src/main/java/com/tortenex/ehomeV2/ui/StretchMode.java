/*
 * Maps each stretch mode to an integer code; valueOf(int) returns None for unknown codes.
 */
package com.tortenex.ehomeV2.ui;

public enum StretchMode
{
	None(0),
	Fill(1),
	Uniform(2),
	UniformToFill(3);

	private final int value;

	public static StretchMode valueOf(int value)
	{
		for (StretchMode x : StretchMode.values())
		{
			if (x.value == value) return x;
		}
		return None;
	}

	private StretchMode(int value)
	{
		this.value = value;
	}

	public int toInt()
	{
		return value;
	}
}
