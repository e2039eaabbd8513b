/*
 * Lets the user pick the background colour from one row of colours. Picking a colour saves its
 * index under appearance_background and closes the screen at once. Cancel closes without saving.
 * The picker starts on the stored index, or on the index kept in the instance state after
 * recreation.
 */
package brarolor.compass;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import brarolor.compass.theming.BackgroundColors;

public class SettingsBackgroundActivity extends AppCompatActivity {
	private ColorPickerView colorPickerView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings_background);
		
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		// When the activity is recreated, the saved instance state takes precedence over the
		// stored preference.
		colorPickerView = new ColorPickerView(
			this, false, BackgroundColors.getColors(),
			savedInstanceState != null ?
				savedInstanceState.getInt("color") :
				PreferenceManager.getDefaultSharedPreferences(this).getInt(
					"appearance_background", getResources().getInteger(R.integer.preference_appearance_background_default)
				)
		);
		colorPickerView.setOnColorChangeListener(new ColorPickerView.OnColorChangeListener() {
			@Override
			public void onColorChange(ColorPickerView view, int selectedIndex, int selectedColor) {
				// apply writes in the background, so finish is not held up; SettingsActivity's
				// change listener then refreshes its background preview.
				PreferenceManager.getDefaultSharedPreferences(SettingsBackgroundActivity.this).edit().putInt(
					"appearance_background", selectedIndex
				).apply();
				finish();
			}
		});
		
		// Add the colorPickerView to its container
		((FrameLayout)findViewById(R.id.color_picker_container)).addView(
			colorPickerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
		);
	}
	
	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("color", colorPickerView.getSelectedIndex());
	}
}
