/*
 * Hosts the preference screen, and its up arrow behaves like the back key. The fragment inflates
 * the preferences, fills the colour and background previews from the stored values, and listens
 * for changes to three keys, so the previews follow edits made in the other settings activities.
 * Changing the theme drops the stored custom colours, because those colours are matched to theme
 * colour slots by index.
 */
package brarolor.compass;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import brarolor.compass.theming.BackgroundColors;
import brarolor.compass.theming.CompassTheme;
import brarolor.compass.theming.ParameterisedColors;

public class SettingsActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings);
		
		// Enable up action
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Create and show settings fragment
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.settings_container, new SettingsFragment())
			.commit();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Treats the action-bar up arrow as back, so the screen closes the same way the back key
		// closes it.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.preferences, rootKey);
			updateColors();
			updateBackground();
			// The listener is registered only after both previews have been filled once. onDestroy
			// removes it.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			// Unregistering here matches the registration in onCreatePreferences; without it, the
			// preferences would keep calling a destroyed fragment.
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Any other key is ignored.
			switch (key) {
				case "appearance_theme":
					// Reset stored colours due to theme change
					SharedPreferences.Editor editor = sharedPreferences.edit();
					// The custom colours are cleared so that the new theme's preview and picker
					// start from that theme's own defaults.
					editor.remove("appearance_colors");
					editor.apply();
					updateColors();
					break;
				case "appearance_colors":
					updateColors();
					break;
				case "appearance_background":
					updateBackground();
					break;
			}
		}
		
		private void updateColors() {
			SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
			CompassTheme theme = CompassTheme.getTheme(
				getContext(),
				sharedPreferences.getString(
					"appearance_theme", getResources().getString(R.string.preference_appearance_theme_default)
				)
			);
			
			// Compute colours to show
			int[] previewColors = new int[theme.colors.length];
			// If no string is stored, every slot uses the theme's default base and variant. If the
			// stored array is shorter than the theme's slot list, only the missing slots at the
			// end use defaults: 2 stored colours and 3 slots give two custom colours and one
			// default.
			final String colorsString = sharedPreferences.getString("appearance_colors", null);
			int[] colors = colorsString != null ? CompassTheme.unpackColors(colorsString) : null;
			for (int colorIndex = 0; colorIndex < theme.colors.length; colorIndex++) {
				if (colors != null && colorIndex < colors.length)
					previewColors[colorIndex] = ParameterisedColors.getColor(colors[colorIndex]);
				else
					previewColors[colorIndex] = ParameterisedColors.getColor(
						theme.colors[colorIndex].defaultBase, theme.colors[colorIndex].defaultVariant
					);
			}
			
			ColorPreference preference = findPreference("appearance_colors");
			preference.setPreviewColors(previewColors);
			// A theme with no colour slots disables the colours entry, because there is nothing to
			// pick.
			preference.setEnabled(theme.colors.length > 0);
		}
		
		private void updateBackground() {
			// The stored value is an index into BackgroundColors, and it falls back to the default
			// from the integer resource.
			int color = BackgroundColors.getColor(
				getPreferenceScreen().getSharedPreferences().getInt(
					"appearance_background", getResources().getInteger(R.integer.preference_appearance_background_default)
				)
			);
			((ColorPreference)findPreference("appearance_background")).setPreviewColors(new int[] { color });
		}
	}
}
