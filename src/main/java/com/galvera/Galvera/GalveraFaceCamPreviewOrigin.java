package com.galvera.Galvera;

/**
 * The screen corner the face-cam preview is placed in.
 */
public enum GalveraFaceCamPreviewOrigin
{
	/**
	 * This order sets ordinal(), from 0 for TOP_LEFT to 3 for BOTTOM_RIGHT.
	 */
	TOP_LEFT,
	TOP_RIGHT,
	BOTTOM_LEFT,
	BOTTOM_RIGHT
}
