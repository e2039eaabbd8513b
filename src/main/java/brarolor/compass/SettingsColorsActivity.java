/*
 * Edits the current theme's custom colours with one ParameterisedColorPickerFragment per theme
 * colour slot, each tagged with its slot index. OK packs every slot's base and variant and saves
 * the result under appearance_colors. Reset moves each picker back to the theme default without
 * saving, and Cancel leaves without saving. Fragments are added only on first creation; after
 * recreation the fragment manager restores them with their tags, which the buttons use to find
 * them.
 */
package brarolor.compass;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import brarolor.compass.theming.CompassTheme;
import brarolor.compass.theming.ParameterisedColors;

public class SettingsColorsActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings_colors);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final CompassTheme theme = CompassTheme.getTheme(
			this, preferences.getString("appearance_theme", getResources().getString(R.string.preference_appearance_theme_default))
		);
		
		// Create a child fragment for each colour
		if (savedInstanceState == null) {
			// Fragments are added only when there is no saved state, because restored fragments
			// come back on their own and adding them again would duplicate them.
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			final String colorsString = preferences.getString("appearance_colors", null);
			// Stored colours are packed values. Slots beyond the stored array, or all slots when
			// nothing is stored, use the theme defaults.
			int[] colors = colorsString != null ? CompassTheme.unpackColors(colorsString) : null;
			for (int colorIndex = 0; colorIndex < theme.colors.length; colorIndex++) {
				int[] color;
				if (colors != null && colorIndex < colors.length) color = ParameterisedColors.unpack(colors[colorIndex]);
				else color = new int[] { theme.colors[colorIndex].defaultBase, theme.colors[colorIndex].defaultVariant };
				// Each fragment is tagged with its slot index as a string, such as "0" or "1", and
				// that tag is how Reset and OK find it again.
				transaction.add(
					R.id.colors_container, ParameterisedColorPickerFragment.newInstance(
						getResources().getString(theme.colors[colorIndex].label), color[0], color[1]
					), Integer.toString(colorIndex)
				);
			}
			// commitNow adds the fragments synchronously, so they exist before any button can look
			// them up.
			transaction.commitNow();
		}
		
		findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				for (int colorIndex = 0; colorIndex < theme.colors.length; colorIndex++) {
					((ParameterisedColorPickerFragment)fragmentManager.findFragmentByTag(Integer.toString(colorIndex)))
						.setColor(theme.colors[colorIndex].defaultBase, theme.colors[colorIndex].defaultVariant);
				}
			}
		});
		
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Extract selected colours
				int[] colors = new int[theme.colors.length];
				FragmentManager fragmentManager = getSupportFragmentManager();
				for (int colorIndex = 0; colorIndex < theme.colors.length; colorIndex++) {
					ParameterisedColorPickerFragment fragment =
						(ParameterisedColorPickerFragment) fragmentManager.findFragmentByTag(Integer.toString(colorIndex));
					// Each slot's base and variant become one packed int, and packColors turns the
					// array into the string that unpackColors reads back.
					colors[colorIndex] = ParameterisedColors.pack(fragment.getBase(), fragment.getVariant());
				}
				
				// Pack and save the colours
				preferences.edit().putString("appearance_colors", CompassTheme.packColors(colors)).apply();
				
				finish();
			}
		});
		
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
