package com.elmetor.nking.share;

/**
 * Filled by FrameSet from one slash-separated, base-36 line.
 */
public final class MeshPart {

	public int frameIndex;
	public int iconIndex;
	public float scale; // parsed from raw float bits, stored as absolute value
	public boolean flipped; // sign of the parsed scale
	
	public int offsetX;
	public int offsetY;
	public int width;
	public int height;
}
