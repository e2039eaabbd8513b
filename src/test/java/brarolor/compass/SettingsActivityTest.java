/*
 * Opens SettingsActivity under Robolectric and checks its preference screen: that each key has the
 * preference type and values the app reads, that opening it stores the defaults, that colour rows
 * preview and open their screens, and that changes reach an open CompassActivity at once. row lets
 * the list lay out for 100ms of looper time and then finds the shown row by title, so it works
 * only for keys whose rows are on screen. previews reports the hex colours of a colour row's
 * visible preview images.
 */
package brarolor.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.recyclerview.widget.RecyclerView;

import brarolor.compass.theming.CompassTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private ActivityController<SettingsActivity> controller;

	private PreferenceFragmentCompat start() {
		controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		// The preference fragment sits in the activity's settings container.
		return (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(R.id.settings_container);
	}

	/** The shown row of the preference with this key. */
	private static View row(PreferenceFragmentCompat fragment, String key) {
		// Idling first lets the RecyclerView bind its rows after start or a preference change.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		RecyclerView list = fragment.getListView();
		for (int index = 0; index < list.getChildCount(); index++) {
			TextView title = list.getChildAt(index).findViewById(android.R.id.title);
			// Matches on the preference's title, so of two rows with the same title the first is
			// returned.
			if (title != null && title.getText().equals(fragment.findPreference(key).getTitle())) return list.getChildAt(index);
		}
		throw new AssertionError("no row for " + key);
	}

	/** The colours of a ColorPreference row's shown previews. */
	private static String previews(View row) {
		List<String> colors = new ArrayList<>();
		for (int id : new int[] { R.id.color_preview_1, R.id.color_preview_2, R.id.color_preview_3, R.id.color_preview_4, R.id.color_preview_5, R.id.color_preview_6 }) {
			ImageView preview = row.findViewById(id);
			// Hidden previews are skipped, so a row with fewer colours lists fewer entries.
			if (preview.getVisibility() == View.VISIBLE)
				colors.add(Integer.toHexString(((ShapeDrawable) preview.getDrawable()).getPaint().getColor()));
		}
		return colors.toString();
	}

	private static List<String> values(ListPreference preference) {
		List<String> values = new ArrayList<>();
		for (CharSequence value : preference.getEntryValues()) values.add(value.toString());
		return values;
	}

	@Test
	public void everyKeyIsAPreferenceOfTheTypeItIsReadAs() {
		PreferenceFragmentCompat fragment = start();
		assertTrue(fragment.findPreference("appearance_colors") instanceof ColorPreference);
		assertTrue(fragment.findPreference("appearance_background") instanceof ColorPreference);
		List<String> themes = values(fragment.findPreference("appearance_theme"));
		assertEquals(Arrays.asList("classic", "simple"), themes);
		// Each listed theme name must resolve to a theme.
		for (String theme : themes) assertNotNull(theme, CompassTheme.getTheme(controller.get(), theme));
		assertEquals(Arrays.asList("raw", "smooth", "realistic", "dampened"), values(fragment.findPreference("behavior_mode")));
		assertTrue(values(fragment.findPreference("advanced_sensor_mode")).contains("calibrated"));
		SeekBarPreference scale = fragment.findPreference("behavior_scale");
		assertEquals(0, scale.getMin());
		assertEquals(8, scale.getMax());

		// Opening the screen stores each default under the type that the code reads.
		assertEquals("classic", preferences.getString("appearance_theme", null));
		assertEquals("realistic", preferences.getString("behavior_mode", null));
		assertEquals(4, preferences.getInt("behavior_scale", -1));
		assertEquals("calibrated", preferences.getString("advanced_sensor_mode", null));
		for (String key : new String[] { "appearance_show_bearing", "advanced_use_accelerometer", "advanced_accuracy_warning", "donate_show_button" })
			assertTrue(key, preferences.getBoolean(key, false));

		// The up button, reported as android.R.id.home, closes the screen.
		controller.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void colourRowsShowTheirColoursAndOpenTheirScreens() {
		PreferenceFragmentCompat fragment = start();
		// With nothing stored, the classic theme previews red and green, and the background row
		// black.
		assertEquals("[ffff0000, ff00ff00]", previews(row(fragment, "appearance_colors")));
		assertEquals("[ff000000]", previews(row(fragment, "appearance_background")));

		// The rows follow the commit while the screen is open: the needle preview turns blue and
		// background 5 shows 0xBFBFBF.
		preferences.edit().putString("appearance_colors", Integer.toString(15 << 8 | 6)).putInt("appearance_background", 5).commit();
		assertEquals("[ff0000ff, ff00ff00]", previews(row(fragment, "appearance_colors")));
		assertEquals("[ffbfbfbf]", previews(row(fragment, "appearance_background")));

		row(fragment, "appearance_colors").performClick();
		assertEquals(SettingsColorsActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		row(fragment, "appearance_background").performClick();
		assertEquals(SettingsBackgroundActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anotherThemeRemovesTheColoursAndOneWithoutSlotsDisablesTheRow() {
		// A stored colour list, written before start so its removal on the theme change can be
		// seen.
		preferences.edit().putString("appearance_colors", "1,2").commit();
		PreferenceFragmentCompat fragment = start();
		((ListPreference) fragment.findPreference("appearance_theme")).setValue("simple");
		// The theme change drops the stored colours, and simple has no colour slots, so the row is
		// disabled and shows no previews.
		assertFalse(preferences.contains("appearance_colors"));
		assertFalse(fragment.findPreference("appearance_colors").isEnabled());
		assertEquals("[]", previews(row(fragment, "appearance_colors")));
	}

	@Test
	public void aChangeAppliesAtOnceToTheOpenCompassScreen() {
		// Paused for the compass screen's animation, as in CompassActivityTest's setUp.
		ShadowChoreographer.setPaused(true);
		CompassActivity compass = Robolectric.buildActivity(CompassActivity.class).setup().get();
		PreferenceFragmentCompat fragment = start();
		// Clicking the switch row flips the stored default true to false, and the compass screen,
		// still open behind, hides its bearing at once.
		row(fragment, "appearance_show_bearing").performClick();
		assertFalse(preferences.getBoolean("appearance_show_bearing", true));
		assertEquals(View.GONE, compass.findViewById(R.id.bearing).getVisibility());
	}
}
