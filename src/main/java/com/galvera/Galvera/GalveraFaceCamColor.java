package com.galvera.Galvera;

/**
 * An RGBA colour for the face-cam preview border, each part from 0 to 1.
 */
public final class GalveraFaceCamColor
{
	/**
	 * Public and not clamped; the constructor stores the values as given.
	 */
	public float r, g, b, a;

	public GalveraFaceCamColor(float r, float g, float b, float a)
	{
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}
}
