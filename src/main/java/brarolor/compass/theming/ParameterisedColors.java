/*
 * Defines a colour palette addressed by a base and a variant. Base 0 is grey, and bases 1 to 18
 * each take one hue from the table. Grey has 9 variants running from black to white. Each hue has
 * 13: variants 0 to 6 raise the value at full saturation, and variants 7 to 12 lower the
 * saturation at full value. pack and unpack store a choice as base << 8 | variant.
 */
package brarolor.compass.theming;

import brarolor.compass.utils.Color;

public class ParameterisedColors {
	
	private static int[] hues = {
			
			0, 15, 30, 45, 60, 75, 90,
			120,
			150, 165, 180, 188, 195, 210,
			240,
			270, 300, 330
			
	};
	
	private static int generateColor(int hue, double sat, double val) {
		
		// Saturation and value are scaled to 0 to 255 and truncated, so hue 120, sat 1, val 0.5
		// packs as (120 << 16) | (255 << 8) | 127.
		return Color.hsvToRgb((hue << 16) | (((int) (sat * 0xFF)) << 8) | ((int) (val * 0xFF)));
	
	}
	
	public static int[] getBases() {
		
		int[] colors = new int[ParameterisedColors.hues.length + 1];
		// Slot 0 is mid grey and slots 1 to n are the table's hues at full saturation and value,
		// so base indexes line up with getColor.
		colors[0] = generateColor(0, 0, 0.5);
		for (int ii = 1; ii < ParameterisedColors.hues.length + 1; ++ii)
			colors[ii] = generateColor(ParameterisedColors.hues[ii - 1], 1, 1);
		return colors;
	
	}
	
	public static int[] getVariants(int base) {
		
		int vars_c;
		if (base == 0)
			vars_c = 9;
		else if (base >= 1 && base < ParameterisedColors.hues.length + 1)
			vars_c = 13;
		else
			throw new IllegalArgumentException();
		int[] colors = new int[vars_c];
		for (int var_i = 0; var_i < vars_c; ++var_i)
			colors[var_i] = getColor(base, var_i);
		return colors;
	
	}
	
	public static int getColor(int base, int variant) {
		
		if (variant < 0)
			throw new IllegalArgumentException();
		if (base == 0) {
			
			if (variant <= 8)
				return generateColor(0, 0, variant / 8.0);
			else
				throw new IllegalArgumentException();
		
		} else if (base >= 1 && base < ParameterisedColors.hues.length + 1) {
			
			if (variant <= 6)
				return generateColor(ParameterisedColors.hues[base - 1], 1, (2 + variant) / 8.0);
			else if (variant <= 12)
				return generateColor(ParameterisedColors.hues[base - 1], (1 + (12 - variant)) / 8.0, 1);
			else
				throw new IllegalArgumentException();
			
		} else
			throw new IllegalArgumentException();
	
	}
	
	public static int getColor(int packedColor) {
		
		return getColor((packedColor >> 8) & 0xFF, packedColor & 0xFF);
	
	}
	
	public static int pack(int base, int variant) {
		
		if (base < 0 || base >= ParameterisedColors.hues.length + 1)
			throw new IllegalArgumentException();
		
		if (variant < 0
				|| (base == 0 && variant > 8)
				|| (base >= 1 && base < ParameterisedColors.hues.length + 1 && variant > 12))
			throw new IllegalArgumentException();
		
		// For example, pack(3, 5) gives 0x0305, which is 773.
		return ((base & 0xFF) << 8) | (variant & 0xFF);
	
	}
	
	public static int[] unpack(int packedColor) {
		
		int base = (packedColor >> 8) & 0xFF;
		int variant = packedColor & 0xFF;
		
		if (base < 0 || base >= ParameterisedColors.hues.length + 1)
			throw new IllegalArgumentException();
		
		if (variant < 0
				|| (base == 0 && variant > 8)
				|| (base >= 1 && base < ParameterisedColors.hues.length + 1 && variant > 12))
			throw new IllegalArgumentException();
		
		return new int[] {base, variant};
	
	}
	
}
