/*
 * Shows a colour picker with a base row and a variant row under an optional label, and reports the
 * pair of selected indices to a listener when one is set. newInstance puts the label and starting
 * indices in the arguments; after recreation the indices saved in the instance state are used
 * instead. Picking a base refills the variant row with that base's variants, and a change in
 * either row passes both current indices to the listener. Both picker fields are assigned in
 * onCreateView, so getBase, getVariant and setColor need the view to have been created.
 */
package brarolor.compass;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import brarolor.compass.theming.ParameterisedColors;

public class ParameterisedColorPickerFragment extends Fragment {
	private ColorPickerView baseColorPickerView;
	private ColorPickerView variantColorPickerView;
	
	private OnColorChangeListener listener;
	
	public ParameterisedColorPickerFragment() {
		super();
		
		this.listener = null;
	}
	
	/**
	 * The label and starting indices travel in the arguments bundle, so the platform can rebuild
	 * the fragment with the same values.
	 */
	public static ParameterisedColorPickerFragment newInstance(String label, int base, int variant) {
		Bundle args = new Bundle();
		args.putString("label", label);
		args.putInt("base", base);
		args.putInt("variant", variant);
		
		ParameterisedColorPickerFragment parameterisedColorPickerFragment = new ParameterisedColorPickerFragment();
		parameterisedColorPickerFragment.setArguments(args);
		return parameterisedColorPickerFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_parameterised_color_picker, container, false);
		
		String label = getArguments().getString("label");
		// A null label hides the label view rather than showing empty text.
		if (label != null) ((TextView)view.findViewById(R.id.label)).setText(label);
		else view.findViewById(R.id.label).setVisibility(View.GONE);
		
		// Saved state takes precedence over the arguments: with base 3 in the arguments and 5
		// saved, the picker starts on 5.
		int base = savedInstanceState != null ?
			savedInstanceState.getInt("base") : getArguments().getInt("base");
		int variant = (savedInstanceState != null ? savedInstanceState : getArguments()).getInt("variant");
		
		baseColorPickerView = new ColorPickerView(getContext(), false, ParameterisedColors.getBases(), base);
		baseColorPickerView.setOnColorChangeListener(new ColorPickerView.OnColorChangeListener() {
			@Override
			public void onColorChange(ColorPickerView view, int selectedIndex, int selectedColor) {
				int[] variants = ParameterisedColors.getVariants(selectedIndex);
				// The old variant count is read before setColors replaces the list. The selection
				// moves to the middle only when the new base has a different number of variants:
				// going from 5 to 7 variants selects index 3, and with the same count
				// setSelectedIndex is not called.
				int oldCount = variantColorPickerView.getColors().length;
				variantColorPickerView.setColors(variants);
				if (variants.length != oldCount) {
					variantColorPickerView.setSelectedIndex(variants.length / 2);
				}
				// Both rows' indices are reported, not only the one that changed, so the listener
				// always gets a complete pair.
				if (listener != null) listener.onColorChange(
					baseColorPickerView.getSelectedIndex(), variantColorPickerView.getSelectedIndex()
				);
			}
		});
		// The variant row is filled with the variants of the starting base, so that the starting
		// variant index points into the right list.
		variantColorPickerView = new ColorPickerView(getContext(), true, ParameterisedColors.getVariants(base), variant);
		variantColorPickerView.setOnColorChangeListener(new ColorPickerView.OnColorChangeListener() {
			@Override
			public void onColorChange(ColorPickerView view, int selectedIndex, int selectedColor) {
				if (listener != null) listener.onColorChange(
					baseColorPickerView.getSelectedIndex(), variantColorPickerView.getSelectedIndex()
				);
			}
		});
		((FrameLayout)view.findViewById(R.id.base_container)).addView(
			baseColorPickerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
		);
		((FrameLayout)view.findViewById(R.id.variant_container)).addView(
			variantColorPickerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 1)
		);
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// These keys are the ones onCreateView reads back when the fragment is recreated.
		outState.putInt("base", baseColorPickerView.getSelectedIndex());
		outState.putInt("variant", variantColorPickerView.getSelectedIndex());
	}
	
	public int getBase() {
		return baseColorPickerView.getSelectedIndex();
	}
	
	public int getVariant() {
		return variantColorPickerView.getSelectedIndex();
	}
	
	public void setColor(int base, int variant) {
		baseColorPickerView.setSelectedIndex(base);
		variantColorPickerView.setSelectedIndex(variant);
	}
	
	public void setOnColorChangeListener(OnColorChangeListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Receives a base and variant index pair, which SettingsColorsActivity combines with
	 * ParameterisedColors.pack before storing it.
	 */
	public interface OnColorChangeListener {
		void onColorChange(int base, int variant);
	}
}
