/*
 * Drives the colour settings screen and the background settings screen under Robolectric, checking
 * what each screen shows, what it writes to the default shared preferences and when it finishes.
 * The helpers tap in dp, find a picker as the first child of its container and find the colour
 * slot fragments by their index tags; recreate is also used by CompassActivityTest. Stored colours
 * are a string of packed numbers, base in the bits above the lowest eight and variant in those
 * eight, while the background is stored as an int index.
 */
package brarolor.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The compass colours and background screens. Taps are placed in dp for the default 320dp wide
 * screen: a grid picker 288dp wide holds five 36dp swatches a row, 18dp apart, from 18dp on; a
 * linear picker holds 24dp swatches side by side.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorScreensTest {
	/**
	 * The same default preferences the screens read and write, so a test can seed a value before
	 * setup and check it after a click.
	 */
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Scales dp by the display density, sends a down and then an up at the same point so the view
	 * sees a whole tap, then idles the main looper so anything the tap posts has run before the
	 * caller asserts.
	 */
	private static void tap(View view, float x, float y) {
		float density = view.getResources().getDisplayMetrics().density;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(0, 0, action, x * density, y * density, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each picker container holds its ColorPickerView as its first child.
	 */
	private static ColorPickerView picker(View parent, int container) {
		return (ColorPickerView) ((ViewGroup) parent.findViewById(container)).getChildAt(0);
	}

	/**
	 * The colour screen finds its slot fragments under the tags "0", "1" and so on; an unknown
	 * index gives null.
	 */
	private static ParameterisedColorPickerFragment slot(ActivityController<SettingsColorsActivity> controller, int index) {
		return (ParameterisedColorPickerFragment) controller.get().getSupportFragmentManager().findFragmentByTag(Integer.toString(index));
	}

	/** Saves the activity's state, destroys it and starts a new one from that state, as a turned screen does. */
	static <T extends Activity> ActivityController<T> recreate(ActivityController<T> controller, Class<T> type) {
		// saveInstanceState must run before destroy so the bundle holds the screen's state;
		// setup(state) then runs the new activity's whole start with that bundle.
		Bundle state = new Bundle();
		controller.saveInstanceState(state).pause().stop().destroy();
		return Robolectric.buildActivity(type).setup(state);
	}

	@Test
	public void colourPickersStartAtTheStoredColoursAndOkStoresThePicks() {
		// Needle stored as base 15, variant 6 (15 << 8 | 6 = 3846); nothing is stored for the
		// mark, so it shows its default 8/6.
		preferences.edit().putString("appearance_colors", Integer.toString(15 << 8 | 6)).commit();
		ActivityController<SettingsColorsActivity> controller = Robolectric.buildActivity(SettingsColorsActivity.class).setup();
		ParameterisedColorPickerFragment needle = slot(controller, 0);
		ParameterisedColorPickerFragment mark = slot(controller, 1);
		assertEquals("Needle", ((TextView) needle.getView().findViewById(R.id.label)).getText().toString());
		assertEquals("Heading mark", ((TextView) mark.getView().findViewById(R.id.label)).getText().toString());
		assertEquals("15/6 8/6", needle.getBase() + "/" + needle.getVariant() + " " + mark.getBase() + "/" + mark.getVariant());

		// Grey, the first base, has nine variants instead of thirteen: the middle one is chosen.
		tap(picker(needle.getView(), R.id.base_container), 36, 18);
		assertEquals("0/4", needle.getBase() + "/" + needle.getVariant());
		// Linear swatches are 24dp wide, so 12 + 24 * 7 = 180dp is the centre of the eighth
		// swatch, index 7.
		tap(picker(needle.getView(), R.id.variant_container), 12 + 24 * 7, 18);
		assertEquals(7, needle.getVariant());

		controller.get().findViewById(R.id.ok).performClick();
		// Each slot is stored as base << 8 | variant, joined by commas: the needle's 0/7 gives 7
		// and the untouched mark's 8/6 gives 2054.
		assertEquals("7," + (8 << 8 | 6), preferences.getString("appearance_colors", null));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void resetAndCancelStoreNothingAndRecreationKeepsThePicks() {
		ActivityController<SettingsColorsActivity> controller = Robolectric.buildActivity(SettingsColorsActivity.class).setup();
		// 36dp lies inside the first grid swatch, which spans 18dp to 54dp: grey, base 0.
		tap(picker(slot(controller, 0).getView(), R.id.base_container), 36, 18);

		controller = recreate(controller, SettingsColorsActivity.class);
		// The restored screen keeps its two slot fragments and does not add a second pair.
		assertEquals(2, controller.get().getSupportFragmentManager().getFragments().size());
		assertEquals("0/4", slot(controller, 0).getBase() + "/" + slot(controller, 0).getVariant());

		controller.get().findViewById(R.id.reset).performClick();
		// With nothing stored, reset puts the needle back to 1/6 and changes only the shown picks;
		// nothing is written before OK.
		assertEquals("1/6", slot(controller, 0).getBase() + "/" + slot(controller, 0).getVariant());
		assertFalse(preferences.contains("appearance_colors"));

		controller.get().findViewById(R.id.cancel).performClick();
		assertTrue(controller.get().isFinishing());
		assertFalse(preferences.contains("appearance_colors"));
	}

	@Test
	public void backgroundTapStoresAndCloses() {
		ActivityController<SettingsBackgroundActivity> controller = Robolectric.buildActivity(SettingsBackgroundActivity.class).setup();
		ColorPickerView picker = picker(controller.get().getWindow().getDecorView(), R.id.color_picker_container);
		assertEquals(6, picker.getColors().length);

		// The gap between the first two swatches.
		tap(picker, 63, 18);
		// A tap at 63dp, in the 54dp to 72dp gap, selects nothing, so the screen stays open.
		assertFalse(controller.get().isFinishing());

		// 90dp is the centre of the second swatch, 72dp to 108dp, so index 1 is stored.
		tap(picker, 90, 18);
		assertEquals(1, preferences.getInt("appearance_background", -1));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void backgroundCancelStoresNothingAndRecreationKeepsTheShownChoice() {
		preferences.edit().putInt("appearance_background", 2).commit();
		ActivityController<SettingsBackgroundActivity> controller = Robolectric.buildActivity(SettingsBackgroundActivity.class).setup();
		// Writing 4 after the screen starts shows that recreation restores the shown choice, 2,
		// from saved state and does not reread the preference.
		preferences.edit().putInt("appearance_background", 4).commit();

		controller = recreate(controller, SettingsBackgroundActivity.class);
		assertEquals(2, picker(controller.get().getWindow().getDecorView(), R.id.color_picker_container).getSelectedIndex());

		controller.get().findViewById(R.id.cancel).performClick();
		assertTrue(controller.get().isFinishing());
		// Cancel leaves the stored 4 as it was.
		assertEquals(4, preferences.getInt("appearance_background", -1));
	}

	@Test
	@Config(qualifiers = "w60dp")
	public void backgroundPickerNarrowerThanASwatchStandsInOneColumn() {
		ActivityController<SettingsBackgroundActivity> controller = Robolectric.buildActivity(SettingsBackgroundActivity.class).setup();
		ColorPickerView picker = picker(controller.get().getWindow().getDecorView(), R.id.color_picker_container);
		// 28dp inside the screen's padding: six rows of one swatch, centred, so the second is 14dp
		// across and 72dp down.
		picker.draw(new Canvas(Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888)));
		tap(picker, 14, 72);
		assertEquals(1, preferences.getInt("appearance_background", -1));

		// An empty grid with no bounds measures too.
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// Measuring must finish without throwing when both specs are UNSPECIFIED with size 0.
		new ColorPickerView(controller.get(), false).measure(unspecified, unspecified);
	}
}
