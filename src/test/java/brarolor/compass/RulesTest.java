/*
 * Plain JUnit checks, with no Android runtime, of Wrap, Color, ParameterisedColors and
 * CompassTheme's colour packing, each with worked values and the inputs that must throw.
 */
package brarolor.compass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import brarolor.compass.theming.CompassTheme;
import brarolor.compass.theming.ParameterisedColors;
import brarolor.compass.utils.Color;
import brarolor.compass.utils.Wrap;

import org.junit.Test;

/** The rules that the jobs rest on: wrapping angles, colour conversion and packing. */
public class RulesTest {
	@Test
	public void wrapFoldsValuesIntoTheRange() {
		// The range is half open: -360 folds to the lower bound 0, never to 360, and -340 in the
		// -180 to 180 range becomes 20.
		assertEquals(330, Wrap.wrap(-30.0, 0, 360), 0);
		assertEquals(0, Wrap.wrap(-360.0, 0, 360), 0);
		assertEquals(20, Wrap.wrap(380.0, 0, 360), 0);
		assertEquals(20, Wrap.wrap(-340.0, -180, 180), 0);
		// The int overload folds the same way: 420 - 360 = 60.
		assertEquals(60, Wrap.wrap(420, 0, 360));
		assertEquals(0, Wrap.wrap(-720, 0, 360));
	}

	@Test
	public void colorConvertsBetweenRgbAndPackedHsv() {
		// Packed HSV keeps hue in degrees from bit 16 up, saturation in bits 8 to 15 and value in
		// the low byte: orange 0xFF8000 is hue 30 with full saturation and value.
		assertEquals(30 << 16 | 0xFFFF, Color.rgbToHsv(0xFF8000));
		assertEquals(300 << 16 | 0xFF7F, Color.rgbToHsv(0x7F007F));
		// Greys have hue 0 and zero saturation, so only the value byte remains.
		assertEquals(0x7F, Color.rgbToHsv(0x7F7F7F));
		assertEquals(0, Color.rgbToHsv(0));
		for (int rgb : new int[] { 0xFF0000, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x0000FF, 0xFF00FF, 0xFFFFFF })
			assertEquals(Integer.toHexString(rgb), rgb, Color.hsvToRgb(Color.rgbToHsv(rgb)));
		// The lowest channel is lifted to 1 - s, the middle one scaled between it and 1.
		assertEquals(0xFF7F7F, Color.hsvToRgb(0x80 << 8 | 0xFF));
		// Hue 30 is halfway from red to yellow, giving green 0x7F, so orange 0xFF8000 does not
		// come back exactly.
		assertEquals(0xFF7F00, Color.hsvToRgb(30 << 16 | 0xFFFF));
	}

	@Test
	public void parameterisedColorsKeepBasesAndVariantsInRange() {
		// Base 0 has nine variants and base 18 has thirteen; indices past a base's count throw.
		assertEquals(19, ParameterisedColors.getBases().length);
		assertEquals(9, ParameterisedColors.getVariants(0).length);
		assertEquals(13, ParameterisedColors.getVariants(18).length);
		assertEquals(0x000000, ParameterisedColors.getColor(0, 0));
		assertEquals(0xFFFFFF, ParameterisedColors.getColor(0, 8));
		assertEquals(0x3F0000, ParameterisedColors.getColor(1, 0));
		assertEquals(0x0000FF, ParameterisedColors.getColor(15, 6));
		assertEquals(0xE0E0FF, ParameterisedColors.getColor(15, 12));
		int packed = ParameterisedColors.pack(15, 6);
		assertEquals(ParameterisedColors.getColor(15, 6), ParameterisedColors.getColor(packed));
		assertArrayEquals(new int[] { 15, 6 }, ParameterisedColors.unpack(packed));
		assertThrows(IllegalArgumentException.class, () -> ParameterisedColors.pack(0, 9));
		assertThrows(IllegalArgumentException.class, () -> ParameterisedColors.pack(19, 0));
		assertThrows(IllegalArgumentException.class, () -> ParameterisedColors.unpack(1 << 8 | 13));
		assertThrows(IllegalArgumentException.class, () -> ParameterisedColors.getColor(1, -1));
		assertThrows(IllegalArgumentException.class, () -> ParameterisedColors.getVariants(19));
	}

	@Test
	public void compassThemePacksColoursWithTheirSign() {
		// 0xFF000000 is negative as an int, so it packs as -16777216 and must unpack to the same
		// bits.
		int[] colors = { 0xFF000000, 3846, 0 };
		assertEquals("-16777216,3846,0", CompassTheme.packColors(colors));
		assertArrayEquals(colors, CompassTheme.unpackColors(CompassTheme.packColors(colors)));
	}
}
