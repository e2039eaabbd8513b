package brarolor.compass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

import brarolor.compass.theming.CompassTheme;
import brarolor.compass.theming.ParameterisedColors;
import brarolor.compass.utils.Wrap;

import java.util.concurrent.Semaphore;

/**
 * Draws the theme's layers stacked in order, each scaled to fill the largest centred square.
 * Rotating layers turn with the bearing. Colourised layers are drawn from bitmaps that a
 * background thread tints.
 */
public class CompassView extends View {
	private Context context;
	
	private double bearing = 0;
	private volatile Layer[] layers;
	private int lastKnownSize;
	
	private volatile boolean colorisedBitmapGenerationPending;
	private Semaphore colorisedBitmapGenerationLock;
	
	public CompassView(Context context) {
		super(context);
		
		this.context = context;
		
		this.layers = new Layer[] {};
		this.lastKnownSize = 0;
		
		this.colorisedBitmapGenerationPending = false;
		this.colorisedBitmapGenerationLock = new Semaphore(1, true);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawARGB(0, 0, 0, 0);
		
		// Compute centre and radius of compass
		int width = getWidth();
		int height = getHeight();
		// The radius is half the smaller side, so a 1080x1920 view gives 540 and the compass
		// always fits.
		int radius = Math.min(width, height) / 2;
		
		// Recreate colorised images if necessary
		if (radius != lastKnownSize) {
			// A radius change re-tints the bitmaps at the new resolution before the next frame can
			// use them.
			lastKnownSize = radius;
			regenerateColorisedBitmaps();
		}
		
		// Render compass layers
		if (!colorisedBitmapGenerationLock.tryAcquire()) return;
		// The lock was only tried, not waited for, so the UI thread never blocks while bitmaps are
		// being made. The worker's postInvalidate redraws once it is done. While generation is
		// pending, colourised layers may have no drawable yet, so nothing is drawn.
		if (colorisedBitmapGenerationPending) {
			colorisedBitmapGenerationLock.release();
			return;
		}
		for (Layer layer : layers) {
			Drawable drawable;
			if (layer.colorised) drawable = layer.colorisedDrawable;
			else drawable = layer.drawable;
			if (layer.rotate) {
				canvas.save();
				// North-up layers turn by the bearing and the others by its complement, so the two
				// kinds rotate in opposite directions.
				canvas.rotate((float)(layer.northUp ? bearing : 360 - bearing), width / 2, height / 2);
			}
			drawable.setBounds(width / 2 - radius, height / 2 - radius, width / 2 + radius, height / 2 + radius);
			drawable.draw(canvas);
			if (layer.rotate) canvas.restore();
		}
		colorisedBitmapGenerationLock.release();
	}
	
	public double getBearing() {
		return bearing;
	}
	
	public void setBearing(double bearing) {
		this.bearing = Wrap.wrap(bearing, 0.0, 360.0);
		postInvalidate();
	}
	
	public void setTheme(CompassTheme theme, int[] customColors) {
		// Layers are replaced before the tint is regenerated, so the worker always colours the
		// current theme's layers. They are made in a new array first, so that a worker still
		// running never sees a half-made one.
		Layer[] layers = new Layer[theme.layers.length];
		for (int layerIndex = 0; layerIndex < theme.layers.length; layerIndex++) {
			// Extract information about the created layer
			CompassTheme.Layer layer = theme.layers[layerIndex];
			
			// Compute colour of the created drawable (if this layer has a colour)
			int color = 0;
			// A colour index of -1 marks a layer that is not colourised; its colour stays 0.
			// Custom colours are used only when the array reaches this index; otherwise the theme
			// default is used. The colour keeps RGB only, and each pixel's own alpha is kept
			// later.
			if (layer.colorIndex != -1)
				color =
					customColors != null && customColors.length > layer.colorIndex ?
					customColors[layer.colorIndex] :
					ParameterisedColors.getColor(
						theme.colors[layer.colorIndex].defaultBase, theme.colors[layer.colorIndex].defaultVariant
					);
			
			// Create and store the layer
			layers[layerIndex] = new Layer(
				AppCompatResources.getDrawable(context, layer.drawable),
				layer.rotate,
				layer.northUp,
				layer.colorIndex != -1,
				color & 0xFFFFFF
			);
		}
		this.layers = layers;
		regenerateColorisedBitmaps();
	}
	
	private void regenerateColorisedBitmaps() {
		// Set first so onDraw stops drawing immediately, even if generation cannot start yet.
		colorisedBitmapGenerationPending = true;
		// Bitmaps are four times the radius, which is twice the diameter: a radius of 540 gives
		// 2160x2160 pixels.
		final int size = lastKnownSize * 4;
		// Before the first layout the radius is 0, so pending stays true. The next onDraw with a
		// real radius triggers generation again.
		if (size == 0) return;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Waits for any frame in progress to finish drawing. It also serialises
				// overlapping workers, so the last one to run leaves the final bitmaps.
				colorisedBitmapGenerationLock.acquireUninterruptibly();
				Layer[] generatedLayers = layers;
				for (Layer layer: generatedLayers)
					if (layer.colorised) layer.generateColorisedDrawable(size);
				colorisedBitmapGenerationPending = false;
				// Layers that setTheme put in meanwhile are not coloured yet. The worker it
				// started, which waits for this one, clears the flag once they are.
				if (generatedLayers != layers) colorisedBitmapGenerationPending = true;
				colorisedBitmapGenerationLock.release();
				postInvalidate();
			}
		};
		new Thread(runnable).start();
	}
	
	private class Layer {
		public final Drawable drawable;
		public final boolean rotate;
		public final boolean northUp;
		
		public Drawable colorisedDrawable;
		public final boolean colorised;
		public final int color;
		
		public Layer(Drawable drawable, boolean rotate, boolean northUp, boolean colorised, int color) {
			this.drawable = drawable;
			this.rotate = rotate;
			this.northUp = northUp;
			
			this.colorisedDrawable = null;
			this.colorised = colorised;
			this.color = color;
		}
		
		/**
		 * Renders the source drawable at the given size, then shifts each pixel's hue and scales
		 * its saturation and value by the target colour.
		 */
		public void generateColorisedDrawable(int size) {
			if (!this.colorised) return;
			
			Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, size, size);
			drawable.draw(canvas);
			
			// Extract HSV of colorisation colour
			int targetHsv = brarolor.compass.utils.Color.rgbToHsv(color);
			// Packed HSV uses hue in 9 bits from bit 16, and saturation and value in 8 bits each,
			// scaled here to 0..1.
			int targetH = (targetHsv >> 16) & 0x1FF;
			double targetS = ((targetHsv >> 8) & 0xFF) / 255.0;
			double targetV = (targetHsv & 0xFF) / 255.0;
			
			// Cache colours so each colour only needs to be converted once
			SparseIntArray cache = new SparseIntArray();
			
			// Colorise each pixel of the generated image
			int pixelCount = size * size;
			int[] pixels = new int[pixelCount];
			bitmap.getPixels(pixels, 0, size, 0, 0, size, size);
			for (int i = 0; i < pixelCount; i++) {
				int pixel = pixels[i];
				
				// Ignore colours with 0 alpha
				if (((pixel >> 24) & 0xFF) == 0)
					continue;
				
				// The key is the full ARGB value, so the same RGB at different alphas is converted
				// separately.
				int cacheResult = cache.indexOfKey(pixel);
				if (cacheResult >= 0) {
					// If the pixel colour is cached, get it and skip the conversion process
					pixels[i] = cache.valueAt(cacheResult);
				} else {
					// If the pixel colour is not cached, convert it
					
					// Get HSV
					int hsv = brarolor.compass.utils.Color.rgbToHsv(pixel & 0xFFFFFF);
					int h = (hsv >> 16) & 0x1FF;
					double s = ((hsv >> 8) & 0xFF) / 255.0;
					double v = (hsv & 0xFF) / 255.0;
					
					// Apply colorisation
					if (s > 0.01) {
						// Pixels with saturation of 0.01 or less keep their grey, white or black.
						// Hue is rotated, not replaced, and can pass 360 (300 + 120 = 420), hence
						// the wrap below.
						h += targetH;
						s *= targetS;
						v *= targetV;
					}
					
					// Convert back to RGB
					int rgb = pixel & 0xFF000000;
					// The source pixel's alpha is kept.
					rgb |= brarolor.compass.utils.Color.hsvToRgb(
						(Wrap.wrap(h, 0, 360) << 16) | ((int)(s * 255) << 8) | (int)(v * 255)
					);
					
					pixels[i] = rgb;
					cache.put(pixel, rgb);
				}
			}
			bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
			
			colorisedDrawable = new BitmapDrawable(context.getResources(), bitmap);
			colorisedDrawable.setFilterBitmap(true);
		}
	}
}
