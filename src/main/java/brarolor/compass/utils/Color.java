/*
 * Converts between packed 0xRRGGBB and packed HSV. rgbToHsv reads only the low 24 bits and picks
 * its hue formula by which channel is largest. hsvToRgb builds the fully saturated colour for the
 * hue, lifts it toward white by the saturation, then scales it by the value. Its result carries no
 * alpha byte.
 */
package brarolor.compass.utils;

// HSV values are packed as hue (0-360) << 16 | saturation (0-255) << 8 | value (0-255)
public class Color {
	
	public static int rgbToHsv(int color) {
		
		double r = ((color >> 16) & 0xFF) / (double) 0xFF;
		double g = ((color >> 8) & 0xFF) / (double) 0xFF;
		double b = (color & 0xFF) / (double) 0xFF;
		
		double h;
		// A grey has no hue, so it gets 0, which also keeps the branches below from dividing by
		// zero.
		if (r == g && r == b) {
			
			h = 0;
			
		} else if (r >= g && r >= b) {
			
			// Red is the largest channel; r=1, g=0.5, b=0 gives 60 * 0.5 = 30.
			if (g >= b)
				h = 60 * ((g - b) / (r - b));
			else
				h = (b - g) / (r - g) * -60 + 360;
			
		} else if (g >= b) {
			
			if (r >= b)
				h = (r - b) / (g - b) * -60 + 120;
			else
				h = (b - r) / (g - r) * 60 + 120;
			
		} else {
			
			if (r >= g)
				h = (r - g) / (b - g) * 60 + 240;
			else
				h = (g - r) / (b - r) * -60 + 240;
			
		}
		
		// For black the maximum is 0, so this is NaN, and casting NaN to int gives 0 below, so the
		// saturation is 0.
		double s = 1 - Math.min(Math.min(r, g), b) / Math.max(Math.max(r, g), b);
		
		double v = Math.max(Math.max(r, g), b);
		
		return (((((int) Math.round(h)) & 0x1FF)) << 16) | ((((int) (s * 0xFF)) & 0xFF) << 8)
				| (((int) (v * 0xFF)) & 0xFF);
	
	}
	
	public static int hsvToRgb(int color) {
		
		double h = ((color >> 16) & 0x1FF);
		double s = ((color >> 8) & 0xFF) / (double) 0xFF;
		double v = (color & 0xFF) / (double) 0xFF;
		
		double r;
		// Each channel is a piecewise linear ramp over hue, giving the pure colour; h=90 gives
		// r=0.5, g=1, b=0.
		if (h <= 60 || h >= 300)
			r = 1;
		else if (h > 60 && h < 120)
			r = 1 - (h - 60) / 60;
		else if (h > 240 && h < 300)
			r = (h - 240) / 60;
		else
			r = 0;
		
		double g;
		if (h >= 60 && h <= 180)
			g = 1;
		else if (h > 180 && h < 240)
			g = 1 - (h - 180) / 60;
		else if (h < 60)
			g = h / 60;
		else
			g = 0;
		
		double b;
		if (h >= 180 && h <= 300)
			b = 1;
		else if (h > 300)
			b = 1 - (h - 300) / 60;
		else if (h > 120 && h < 180)
			b = (h - 120) / 60;
		else
			b = 0;
		
		double rp, gp, bp;
		// One channel is 1. The smallest is lifted to 1-s and the middle one is interpolated
		// between them, so h=90, s=0.5 gives bp=0.5 and rp=0.75.
		if (r == 1) {
			
			if (g == 0) {
				
				gp = 1 - s;
				bp = gp + (r - gp) * b;
				
			} else {
				
				bp = 1 - s;
				gp = bp + (r - bp) * g;
				
			}
			rp = r;
			
		} else if (g == 1) {
			
			if (r == 0) {
				
				rp = 1 - s;
				bp = rp + (g - rp) * b;
				
			} else {
				
				bp = 1 - s;
				rp = bp + (g - bp) * r;
				
			}
			gp = g;
			
		} else {
			
			if (r == 0) {
				
				rp = 1 - s;
				gp = rp + (b - rp) * g;
				
			} else {
				
				gp = 1 - s;
				rp = gp + (b - gp) * r;
				
			}
			bp = b;
			
		}
		
		// Channels are truncated after scaling by the value, so v=1 with a channel at 1 yields
		// 255.
		return (((int) (rp * v * 0xFF) & 0xFF) << 16)
				| (((int) (gp * v * 0xFF) & 0xFF) << 8) | ((int) (bp * v * 0xFF) & 0xFF);
	
	}
	
}
