package com.ralroren.qft;

/**
 * Letterboxing: the window aspect math in one pure, testable place.
 *
 * PURE: no Android types. Inputs/outputs in physical pixels.
 */
public final class Letterbox
{
	private Letterbox() {}

	/** 16:9, the floor of the accepted band. */
	public static final double MIN_ASPECT = 16.0 / 9.0;
	/** 21:9, the ceiling of the accepted band. */
	public static final double MAX_ASPECT = 7.0 / 3.0;

	/** The window size for a screen: a screen at least 16:9 wide is kept as it is; otherwise the width is kept and the height reduced. Never upscales; non-positive sizes are returned unchanged. */
	public static int[] fit(int screenW, int screenH)
	{
		if(screenW<=0 || screenH<=0) return new int[]{ screenW, screenH };
		// Using longs keeps products such as w*w and h*16 from overflowing int on large sizes.
		long w = screenW, h = screenH;
		if(w*9 >= h*16) return new int[]{ screenW, screenH }; // already 16:9 or wider

		long fitH;
		// For example, 1080x2400 gives 1080*1080/2400 = 486. 1080x2560 is taller than 21:9 and
		// gives 1080*9/21 = 462. A 2048x1536 landscape gives 2048*9/16 = 1152.
		if(screenH > screenW && h*9 >= w*16) // portrait at least 16:9 tall
			fitH = h*9 > w*21 ? w*9/21 : w*w/h; // taller than 21:9: a 21:9 window of the width, else the portrait aspect turned sideways
		else
			fitH = w*9/16; // a 16:9 window of the width, rounded down
		int fh = (int)fitH;
		if(fh < 1) fh = 1;
		return new int[]{ screenW, fh<=screenH ? fh : screenH };
	}

	/** Whether {@link #fit} would letterbox this geometry. */
	public static boolean letterboxed(int screenW, int screenH)
	{
		int[] r = fit(screenW, screenH);
		return r[0]!=screenW || r[1]!=screenH;
	}
}
