/*
 * Four shared SansSerif fonts, 14-point bold, 12-point italic and plain, and 10-point plain, each
 * created once when the class loads.
 */
package mpi.annex.search;

import java.awt.Font;

/**
 * The fonts of the search tool's panels.
 */
public class Constants {
	public static final Font bigBoldFont = new Font("SansSerif", Font.BOLD, 14);
	public static final Font italicFont = new Font("SansSerif", Font.ITALIC, 12);
	public static final Font normalFont = new Font("SansSerif", Font.PLAIN, 12);
	public static final Font smallFont = new Font("SansSerif", Font.PLAIN, 10);
}
