/*
 * A settings entry that shows up to six color swatches in its row layout. setPreviewColors stores
 * a copy of the colors, and onBindViewHolder looks up the six preview ImageViews. Either call runs
 * updatePreview, so colors set before the row is bound are applied once it is bound. Until then
 * previews is empty and updatePreview does nothing.
 */
package brarolor.compass;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.Arrays;

public class ColorPreference extends Preference {
    private int[] colors;
    private ImageView[] previews;

    public ColorPreference(Context context) {
        super(context);

        colors = new int[0];
        previews = new ImageView[0];
    }

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        colors = new int[0];
        previews = new ImageView[0];
    }

    public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        colors = new int[0];
        previews = new ImageView[0];
    }

    public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        colors = new int[0];
        previews = new ImageView[0];
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The preview views are looked up again on every bind, since the holder can be a different
        // recycled row.
        previews = new ImageView[6];
        previews[0] = ((ImageView) holder.findViewById(R.id.color_preview_1));
        previews[1] = ((ImageView) holder.findViewById(R.id.color_preview_2));
        previews[2] = ((ImageView) holder.findViewById(R.id.color_preview_3));
        previews[3] = ((ImageView) holder.findViewById(R.id.color_preview_4));
        previews[4] = ((ImageView) holder.findViewById(R.id.color_preview_5));
        previews[5] = ((ImageView) holder.findViewById(R.id.color_preview_6));

        updatePreview();
    }

    public void setPreviewColors(int[] colors) {
        this.colors = Arrays.copyOf(colors, colors.length);

        updatePreview();
    }

    private void updatePreview() {
        // Each of the six slots shows the color at the same index and is hidden when there are
        // fewer colors. Colors past the sixth are never shown.
        for (int previewId = 0; previewId < previews.length; previewId++) {
            if (previewId < colors.length) {
                ShapeDrawable swatchDrawable = new ShapeDrawable(new RectShape());
                // Full alpha is forced, as in ColorPickerView, so previews are opaque.
                swatchDrawable.getPaint().setColor(0xFF000000 | colors[previewId]);
                swatchDrawable.getPaint().setStyle(Paint.Style.FILL);
                // A 1x1 intrinsic size gives the shape a size to report, which leaves the
                // displayed size to the ImageView's own bounds and scaling.
                swatchDrawable.setIntrinsicWidth(1);
                swatchDrawable.setIntrinsicHeight(1);
                previews[previewId].setImageDrawable(swatchDrawable);

                previews[previewId].setVisibility(View.VISIBLE);
            } else {
                previews[previewId].setVisibility(View.GONE);
            }
        }
    }
}
