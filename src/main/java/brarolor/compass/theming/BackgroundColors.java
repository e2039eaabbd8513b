/*
 * Fixed palette of six opaque greys from black to light grey; getColors returns a copy, getColor
 * reads one entry by index.
 */
package brarolor.compass.theming;

import java.util.Arrays;

public class BackgroundColors {
	
	private static int[] colors = {
			
			0xFF000000, 0xFF1F1F1F, 0xFF3F3F3F, 0xFF5F5F5F, 0xFF7F7F7F, 0xFFBFBFBF
			
	};
	
	public static int[] getColors() {
	
		return Arrays.copyOf(BackgroundColors.colors, BackgroundColors.colors.length);
	
	}
	
	public static int getColor(int index) {
	
		return BackgroundColors.colors[index];
	
	}
	
}
