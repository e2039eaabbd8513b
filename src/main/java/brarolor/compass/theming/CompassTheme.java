/*
 * Builds compass themes from Android integer-array resources named "compass_theme_" plus a theme
 * name, reading a flat list of entries into an array of layers and an array of colours. Each
 * colour names the layer it tints, and the constructor links each layer back to that colour's
 * index, or -1 if no colour tints it. packColors and unpackColors turn an int array into a
 * comma-separated decimal string and back.
 */
package brarolor.compass.theming;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

public class CompassTheme {
	
	public final int name;
	public final Layer[] layers;
	public final Color[] colors;
	
	public static CompassTheme getTheme(Context context, String name) {
		
		Resources res = context.getResources();
		int themeId = res.getIdentifier("compass_theme_" + name, "array", context.getPackageName());
		
		// getIdentifier returns 0 when no such resource exists, so an unknown theme name yields
		// null rather than an exception.
		if (themeId == 0)
			return null;
		
		TypedArray resTheme = res.obtainTypedArray(themeId);
		CompassTheme theme = new CompassTheme(resTheme);
		// Recycling happens only after the constructor has finished reading, because a TypedArray
		// must not be used once it is recycled.
		resTheme.recycle();
		return theme;
	
	}
	
	public static String packColors(int[] colors) {
		
		StringBuilder sb = new StringBuilder();
		
		boolean first = true;
		for (int color : colors) {
			
			// A comma goes before every element but the first, so {1, -2} becomes "1,-2" and an
			// empty array becomes "".
			if (!first)
				sb.append(",");
			sb.append(Integer.toString(color));
			
			first = false;
		
		}
		return sb.toString();
	
	}
	
	public static int[] unpackColors(String packedColors) {
		
		// An empty string splits into one empty element, which makes parseInt throw
		// NumberFormatException.
		String[] packedColorArray = packedColors.split(",");
		int[] colorArray = new int[packedColorArray.length];
		for (int ii = 0; ii < packedColorArray.length; ++ii)
			colorArray[ii] = Integer.parseInt(packedColorArray[ii]);
		return colorArray;
	
	}
	
	// Array layout: name, layer count, per layer (drawable, rotate[, northUp if rotate]),
	// color count, per color (label, layer index, default base, default variant)
	private CompassTheme(TypedArray resTheme) {
		
		// The cursor advances by one on each read, so the reads must follow the array layout
		// exactly; one missed or extra read shifts every later field.
		int resTheme_i = 0;
		this.name = resTheme.getResourceId(resTheme_i++, 0);
		int layerCount = resTheme.getInteger(resTheme_i++, 0);
		Layer[] layers = new Layer[layerCount];
		int[] colorLayers = new int[layerCount];
		for (int layer_i = 0; layer_i < layerCount; ++layer_i) {
			
			int drawable = resTheme.getResourceId(resTheme_i++, 0);
			boolean rotate = resTheme.getBoolean(resTheme_i++, false);
			boolean northUp = false;
			// Only rotating layers carry a northUp entry, which is why the read is conditional.
			if (rotate)
				northUp = resTheme.getBoolean(resTheme_i++, false);
			layers[layer_i] = new Layer(drawable, rotate, northUp, -1);
			colorLayers[layer_i] = -1;
		
		}
		this.colors = new Color[resTheme.getInteger(resTheme_i++, 0)];
		for (int color_i = 0; color_i < this.colors.length; ++color_i) {
			
			int label = resTheme.getResourceId(resTheme_i++, 0);
			int layerIndex = resTheme.getInteger(resTheme_i++, 0);
			int defaultBase = resTheme.getInteger(resTheme_i++, 0);
			int defaultVariant = resTheme.getInteger(resTheme_i++, 0);
			this.colors[color_i] = new Color(label, defaultBase, defaultVariant, layerIndex);
			// If two colours name the same layer, the later one wins; a layer index outside the
			// layer count throws ArrayIndexOutOfBoundsException.
			colorLayers[layerIndex] = color_i;
		
		}
		// Layers are rebuilt here because their fields are final and each layer's colour index is
		// known only after all colours have been read.
		this.layers = new Layer[layerCount];
		for (int layer_i = 0; layer_i < layerCount; ++layer_i)
			this.layers[layer_i] = new Layer(layers[layer_i].drawable, layers[layer_i].rotate, layers[layer_i].northUp,
					colorLayers[layer_i]);
	
	}
	
	public static class Layer {
		
		public final int drawable;
		public final boolean rotate;
		public final boolean northUp;
		public final int colorIndex;
		
		private Layer(int drawable, boolean rotate, boolean northUp, int colorIndex) {
			
			this.drawable = drawable;
			this.rotate = rotate;
			this.northUp = northUp;
			this.colorIndex = colorIndex;
		
		}
		
	}
	
	public static class Color {
		
		public final int label;
		public final int defaultBase;
		public final int defaultVariant;
		public final int layerIndex;
		
		private Color(int label, int defaultBase, int defaultVariant, int layerIndex) {
			
			this.label = label;
			this.defaultBase = defaultBase;
			this.defaultVariant = defaultVariant;
			this.layerIndex = layerIndex;
		
		}
		
	}
	
}
