/*
 * A tappable palette view that draws a list of colors as swatches, either as a single row of
 * rectangles (linear mode) or as a centered grid of circles, and lets the user pick one. The
 * onMeasure, onDraw and getColorIndexAtPosition methods each work out the same swatch positions
 * from the view size, padding and screen density, so what is drawn and what is hit-tested line up.
 * A touch goes from DOWN through MOVE to UP, using pendingSelection and rippleIndex to drive a
 * RippleDrawable over the pressed swatch. A selection is committed only on release over the same
 * swatch. Both touch commits and the setters report the result through OnColorChangeListener.
 */
package brarolor.compass;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

public class ColorPickerView extends View {
    /**
     * Sizes are in dp and are multiplied by the display density wherever they are used. CHECK_SIZE
     * is the side of the square the check mark is drawn in.
     */
    private static int CHECK_SIZE = 24;
    private static int LINEAR_SWATCH_HEIGHT = 36;
    private static int LINEAR_SWATCH_WIDTH = 24;
    private static int SWATCH_MARGIN = 18;
    private static int SWATCH_SIZE = 36;

    private boolean linearMode;
    private int[] colors;
    private int selectedIndex;
    /**
     * Index of the swatch under the finger since ACTION_DOWN, or -1 when no press is pending or
     * the press was cancelled by moving away.
     */
    private int pendingSelection = -1;
    /**
     * Swatch that the ripple is drawn over. cancelSelection does not clear it, so the ripple's
     * release animation keeps drawing at that swatch after the press ends.
     */
    private int rippleIndex = -1;

    private ShapeDrawable swatchDrawable;
    private Drawable checkDrawable;
    private Drawable.Callback rippleDrawableCallback;
    private ShapeDrawable rippleMaskDrawable;
    private RippleDrawable rippleDrawable;
    private OnColorChangeListener listener = null;

    /**
     * Starts with no colors and no selection. The swatch and ripple mask shapes are rectangles in
     * linear mode and ovals otherwise.
     */
    public ColorPickerView(Context context, boolean linearMode) {
        super(context);

        this.linearMode = linearMode;

        colors = new int[0];
        selectedIndex = -1;

        swatchDrawable = new ShapeDrawable(this.linearMode ? new RectShape() : new OvalShape());
        swatchDrawable.getPaint().setStyle(Paint.Style.FILL);
        // mutate() gives this view its own copy of the check drawable's state, so the per-draw
        // setTint calls do not change other users of the same resource.
        checkDrawable = getContext().getDrawable(R.drawable.color_picker_view_selected).mutate();
        // The ripple is never set as this view's background or foreground, so this callback is
        // what connects it to the view. It forwards redraw requests and animation frames to the
        // view's handler; without it the ripple would not animate.
        rippleDrawableCallback = new Drawable.Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                postInvalidate();
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
                getHandler().postAtTime(what, who, when);
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
                getHandler().removeCallbacks(what, who);
            }
        };
        rippleMaskDrawable = new ShapeDrawable(this.linearMode ? new RectShape() : new OvalShape());
        // The ripple mask only limits where the ripple shows, so it is filled opaque to cover the
        // whole swatch shape.
        rippleMaskDrawable.getPaint().setColor(0xFF000000);
        rippleMaskDrawable.getPaint().setStyle(Paint.Style.FILL);
        // Reads the theme's highlight color for the ripple. The TypedArray is recycled once the
        // color state list has been taken from it.
        TypedArray ta = getContext().obtainStyledAttributes(new int[] { R.attr.colorControlHighlight });
        rippleDrawable = new RippleDrawable(ta.getColorStateList(0), null, rippleMaskDrawable);
        rippleDrawable.setCallback(rippleDrawableCallback);
        ta.recycle();
    }

    /**
     * Copies the array, so later changes to the caller's array do not affect the view. An index at
     * or past the end becomes -1. Example: 4 colors with selectedIndex 4 gives -1.
     */
    public ColorPickerView(Context context, boolean linearMode, int[] colors, int selectedIndex) {
        this(context, linearMode);

        this.colors = Arrays.copyOf(colors, colors.length);
        this.selectedIndex = selectedIndex < colors.length ? selectedIndex : -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        // Linear mode wants one swatch width per color plus padding. With density 2 and 5 colors,
        // that is ceil(24*2*5) = 240 px plus horizontal padding. EXACTLY takes the spec size, and
        // AT_MOST clamps only when the wanted size is larger.
        if (linearMode) {
            float swatchWidth = LINEAR_SWATCH_WIDTH * getResources().getDisplayMetrics().density;
            float swatchHeight = LINEAR_SWATCH_HEIGHT * getResources().getDisplayMetrics().density;
            int width = (int) Math.ceil(swatchWidth * colors.length) + getPaddingLeft() + getPaddingRight();
            int height = (int) Math.ceil(swatchHeight) + getPaddingTop() + getPaddingBottom();
            if (widthSpecMode == MeasureSpec.EXACTLY || (widthSpecMode == MeasureSpec.AT_MOST && width > widthSpecSize)) {
                width = widthSpecSize;
            }
            if (heightSpecMode == MeasureSpec.EXACTLY || (heightSpecMode == MeasureSpec.AT_MOST && height > heightSpecSize)) {
                height = heightSpecSize;
            }

            setMeasuredDimension(width, height);
        } else {
            float swatchWidth = SWATCH_SIZE * getResources().getDisplayMetrics().density;
            float swatchMargin = SWATCH_MARGIN * getResources().getDisplayMetrics().density;

            // Grid mode picks its column and row counts according to which dimensions the parent
            // fixes.
            if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
                setMeasuredDimension(widthSpecSize, heightSpecSize);
            } else if (widthSpecMode == MeasureSpec.UNSPECIFIED && heightSpecMode == MeasureSpec.UNSPECIFIED) {
                int swatchCountX = (int) Math.ceil(Math.sqrt(colors.length));
                int swatchCountY = (colors.length - 1) / Math.max(swatchCountX, 1) + 1;
                int width = (int) Math.ceil((swatchCountX * swatchWidth) + ((swatchCountX - 1) * swatchMargin)) + getPaddingLeft() + getPaddingRight();
                int height = (int) Math.ceil((swatchCountY * swatchWidth) + ((swatchCountY - 1) * swatchMargin)) + getPaddingTop() + getPaddingBottom();

                setMeasuredDimension(width, height);
            } else if (widthSpecMode == MeasureSpec.EXACTLY || widthSpecMode == MeasureSpec.AT_MOST) {
                // n swatches need n widths and n-1 margins, so n*w + (n-1)*m <= avail gives n <=
                // (avail+m)/(w+m). At density 1 with 300 px available, (300+18)/54 = 5.88, which
                // truncates to 5 columns.
                int swatchCountX = (int) ((widthSpecSize - getPaddingLeft() - getPaddingRight() + swatchMargin) / (swatchWidth + swatchMargin));
                // The column count can be 0 when the width is too small, so Math.max keeps the row
                // division from dividing by zero. It also matches the single-column fallback used
                // by onDraw.
                int swatchCountY = (colors.length - 1) / Math.max(swatchCountX, 1) + 1;
                int width = (int) Math.ceil((swatchCountX * swatchWidth) + ((swatchCountX - 1) * swatchMargin)) + getPaddingLeft() + getPaddingRight();
                int height = (int) Math.ceil((swatchCountY * swatchWidth) + ((swatchCountY - 1) * swatchMargin)) + getPaddingTop() + getPaddingBottom();
                if (widthSpecMode != MeasureSpec.EXACTLY) {
                    width = Math.min(width, widthSpecSize);
                } else {
                    width = widthSpecSize;
                }
                if (heightSpecMode != MeasureSpec.EXACTLY) {
                    // An UNSPECIFIED height keeps the computed grid height unclamped.
                    if (heightSpecMode == MeasureSpec.AT_MOST) {
                        height = Math.min(height, heightSpecSize);
                    }
                } else {
                    height = heightSpecSize;
                }

                setMeasuredDimension(width, height);
            } else if (heightSpecMode == MeasureSpec.EXACTLY || heightSpecMode == MeasureSpec.AT_MOST) {
                // Same fitting rule as for columns, but applied to rows from the available height,
                // while the width is UNSPECIFIED. The column count then follows from how many rows
                // fit.
                int swatchCountY = (int) ((heightSpecSize - getPaddingTop() - getPaddingBottom() + swatchMargin) / (swatchWidth + swatchMargin));
                int swatchCountX = (colors.length - 1) / Math.max(swatchCountY, 1) + 1;
                int width = (int) Math.ceil((swatchCountX * swatchWidth) + ((swatchCountX - 1) * swatchMargin)) + getPaddingLeft() + getPaddingRight();
                int height = (int) Math.ceil((swatchCountY * swatchWidth) + ((swatchCountY - 1) * swatchMargin)) + getPaddingTop() + getPaddingBottom();
                if (heightSpecMode != MeasureSpec.EXACTLY) {
                    height = Math.min(height, heightSpecSize);
                } else {
                    height = heightSpecSize;
                }

                setMeasuredDimension(width, height);
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawARGB(0, 0, 0, 0);

        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        if (linearMode) {
            float swatchWidth = LINEAR_SWATCH_WIDTH * getResources().getDisplayMetrics().density;
            float swatchHeight = LINEAR_SWATCH_HEIGHT * getResources().getDisplayMetrics().density;
            float swatchPadding = CHECK_SIZE * getResources().getDisplayMetrics().density;

            // Centers the row of swatches. When the colors do not fit, the offset becomes negative
            // and the row overflows equally on both sides.
            float offsetX = (availableWidth - (swatchWidth * colors.length)) / 2.0f;
            float offsetY = (availableHeight - swatchHeight) / 2.0f;

            for (int colorId = 0; colorId < colors.length; colorId++) {
                int color = colors[colorId];
                // In RTL layout the slot index is mirrored, so color 0 sits at the right end.
                float x = getPaddingLeft() + offsetX + (getLayoutDirection() == LAYOUT_DIRECTION_RTL ? colors.length - colorId - 1 : colorId) * swatchWidth + (swatchWidth / 2.0f);
                float y = getPaddingTop() + offsetY + (swatchHeight / 2.0f);

                // OR-ing in full alpha draws every swatch opaque, whatever alpha bits the color
                // carries.
                swatchDrawable.getPaint().setColor(0xFF000000 | color);
                swatchDrawable.setBounds(
                        (int) (x - (swatchWidth / 2.0f)), (int) (y - (swatchHeight / 2.0f)),
                        (int) (x + (swatchWidth / 2.0f)), (int) (y + (swatchHeight / 2.0f))
                );
                swatchDrawable.draw(canvas);

                if (colorId == selectedIndex) {
                    // Brightness is the plain average of R, G and B. For 0xFFEB3B it is
                    // (255+235+59)/3 = 183, which is above 0x9F (159), so the check is tinted
                    // black; darker swatches get a white check.
                    int brightness = (((color >> 16) & 0xFF) + ((color >> 8) & 0xFF) + (color & 0xFF)) / 3;

                    checkDrawable.setTint(brightness > 0x9F ? 0xFF000000 : 0xFFFFFFFF);
                    // SRC_IN keeps the check's shape (its alpha) and replaces its colors with the
                    // tint.
                    checkDrawable.setTintMode(PorterDuff.Mode.SRC_IN);
                    checkDrawable.setBounds(
                            (int) (x - (swatchPadding / 2.0f)), (int) (y - (swatchPadding / 2.0f)),
                            (int) (x + (swatchPadding / 2.0f)), (int) (y + (swatchPadding / 2.0f))
                    );
                    checkDrawable.draw(canvas);
                }

                // The mask and the ripple share the swatch bounds, so the ripple is clipped to the
                // swatch's rectangle or oval. It is drawn last so it sits above the swatch and the
                // check.
                if (colorId == rippleIndex) {
                    rippleMaskDrawable.setBounds(
                            (int) (x - (swatchWidth / 2.0f)), (int) (y - (swatchHeight / 2.0f)),
                            (int) (x + (swatchWidth / 2.0f)), (int) (y + (swatchHeight / 2.0f))
                    );
                    rippleDrawable.setBounds(
                            (int) (x - (swatchWidth / 2.0f)), (int) (y - (swatchHeight / 2.0f)),
                            (int) (x + (swatchWidth / 2.0f)), (int) (y + (swatchHeight / 2.0f))
                    );
                    rippleDrawable.draw(canvas);
                }
            }
        } else {
            float swatchWidth = SWATCH_SIZE * getResources().getDisplayMetrics().density;
            float swatchMargin = SWATCH_MARGIN * getResources().getDisplayMetrics().density;
            float swatchPadding = CHECK_SIZE * getResources().getDisplayMetrics().density;

            // This uses the same column formula as onMeasure and getColorIndexAtPosition. All
            // three must agree, or taps will not land on the swatch that is drawn. When not even
            // one swatch fits, this takes one column, as onMeasure's row count does.
            int swatchCountX = Math.max((int) ((availableWidth + swatchMargin) / (swatchWidth + swatchMargin)), 1);
            int swatchCountY = (colors.length - 1) / swatchCountX + 1;
            // When every color fits in one row, the column count is cut down to the color count so
            // the row is centered by its real width. Example: room for 5 columns and 3 colors
            // gives swatchCountX = 3.
            if (swatchCountY == 1) {
                swatchCountX = colors.length;
            }

            // Offsets center the whole grid in the padded area, and become negative if it does not
            // fit.
            float offsetX = (availableWidth - ((swatchCountX * swatchWidth) + ((swatchCountX - 1) * swatchMargin))) / 2.0f;
            float offsetY = (availableHeight - ((swatchCountY * swatchWidth) + ((swatchCountY - 1) * swatchMargin))) / 2.0f;

            int column = 0;
            int row = 0;
            for (int colorId = 0; colorId < colors.length; colorId++) {
                int color = colors[colorId];
                float x = getPaddingLeft() + offsetX + (getLayoutDirection() == LAYOUT_DIRECTION_RTL ? swatchCountX - column - 1 : column) * (swatchWidth + swatchMargin) + (swatchWidth / 2.0f);
                float y = getPaddingTop() + offsetY + row * (swatchWidth + swatchMargin) + (swatchWidth / 2.0f);

                swatchDrawable.getPaint().setColor(0xFF000000 | color);
                swatchDrawable.setBounds(
                        (int) (x - (swatchWidth / 2.0f)), (int) (y - (swatchWidth / 2.0f)),
                        (int) (x + (swatchWidth / 2.0f)), (int) (y + (swatchWidth / 2.0f))
                );
                swatchDrawable.draw(canvas);

                if (colorId == selectedIndex) {
                    int brightness = (((color >> 16) & 0xFF) + ((color >> 8) & 0xFF) + (color & 0xFF)) / 3;

                    checkDrawable.setTint(brightness > 0x9F ? 0xFF000000 : 0xFFFFFFFF);
                    checkDrawable.setTintMode(PorterDuff.Mode.SRC_IN);
                    checkDrawable.setBounds(
                            (int) (x - (swatchPadding / 2.0f)), (int) (y - (swatchPadding / 2.0f)),
                            (int) (x + (swatchPadding / 2.0f)), (int) (y + (swatchPadding / 2.0f))
                    );
                    checkDrawable.draw(canvas);
                }

                if (colorId == rippleIndex) {
                    rippleMaskDrawable.setBounds(
                            (int) (x - (swatchWidth / 2.0f)), (int) (y - (swatchWidth / 2.0f)),
                            (int) (x + (swatchWidth / 2.0f)), (int) (y + (swatchWidth / 2.0f))
                    );
                    rippleDrawable.setBounds(
                            (int) (x - (swatchWidth / 2.0f)), (int) (y - (swatchWidth / 2.0f)),
                            (int) (x + (swatchWidth / 2.0f)), (int) (y + (swatchWidth / 2.0f))
                    );
                    rippleDrawable.draw(canvas);
                }

                // Swatches fill row by row, left to right in slot order, wrapping after
                // swatchCountX columns.
                column++;
                if (column == swatchCountX) {
                    row++;
                    column = 0;
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL: {
                if (pendingSelection != -1) {
                    cancelSelection();
                }
                return true;
            }
            case MotionEvent.ACTION_DOWN: {
                // ACTION_DOWN records the swatch under the finger, which is -1 over a gap. It sets
                // the pressed state so the ripple starts from the touch point. It returns true so
                // the view keeps receiving the rest of the gesture.
                pendingSelection = getColorIndexAtPosition(event.getX(event.getActionIndex()), event.getY(event.getActionIndex()));
                rippleDrawable.setHotspot(event.getX(event.getActionIndex()), event.getY(event.getActionIndex()));
                rippleDrawable.setState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed });
                rippleIndex = pendingSelection;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // Moving onto any other swatch or a gap cancels the press. Once cancelled,
                // pendingSelection is -1, so no later UP commits anything until the next DOWN.
                if (getColorIndexAtPosition(event.getX(event.getActionIndex()), event.getY(event.getActionIndex())) != pendingSelection) {
                    cancelSelection();
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // Commits only a press that was not cancelled. cancelSelection then releases the
                // ripple, and the listener gets the chosen index and its color.
                if (pendingSelection != -1) {
                    selectedIndex = pendingSelection;
                    cancelSelection();
                    postInvalidate();
                    if (listener != null) {
                        listener.onColorChange(this, selectedIndex, colors[selectedIndex]);
                    }
                }
                return true;
            }
            default: {
                // Other actions, such as extra pointers going down, are not consumed.
                return false;
            }
        }
    }

    /**
     * Returns a copy, so callers cannot change the view's colors without going through setColors.
     */
    public int[] getColors() {
        return Arrays.copyOf(colors, colors.length);
    }

    /**
     * Copies the new colors and keeps the selected index only while it is still in range. It
     * requests a new layout because the measured size depends on the color count. The listener is
     * always notified, with color 0 when nothing is selected.
     */
    public void setColors(int[] colors) {
        this.colors = Arrays.copyOf(colors, colors.length);
        selectedIndex = selectedIndex < colors.length ? selectedIndex : -1;
        cancelSelection();

        requestLayout();
        postInvalidate();

        if (listener != null) {
            listener.onColorChange(this, selectedIndex, selectedIndex != -1 ? this.colors[selectedIndex] : 0);
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * An index at or past the end becomes -1. The listener is called even when the index did not
     * change, with color 0 for -1.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex < colors.length ? selectedIndex : -1;
        cancelSelection();

        postInvalidate();

        if (listener != null) {
            listener.onColorChange(this, this.selectedIndex, this.selectedIndex != -1 ? colors[this.selectedIndex] : 0);
        }
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Only acts while a press is pending. Dropping the pressed state makes the ripple play its
     * release animation.
     */
    private void cancelSelection() {
        if (pendingSelection != -1) {
            pendingSelection = -1;
            rippleDrawable.setState(new int[] { android.R.attr.state_enabled });
        }
    }

    /**
     * Repeats the layout math of onDraw to map a touch point to a color index. Edges are
     * exclusive, and the hit area is the swatch's bounding box even for ovals. Points in margins,
     * padding or beyond the last swatch return -1.
     */
    private int getColorIndexAtPosition(float x, float y) {
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        if (linearMode) {
            float swatchWidth = LINEAR_SWATCH_WIDTH * getResources().getDisplayMetrics().density;
            float swatchHeight = LINEAR_SWATCH_HEIGHT * getResources().getDisplayMetrics().density;

            float offsetX = (availableWidth - (swatchWidth * colors.length)) / 2.0f;
            float offsetY = (availableHeight - swatchHeight) / 2.0f;

            for (int colorId = 0; colorId < colors.length; colorId++) {
                float centerX = getPaddingLeft() + offsetX + (getLayoutDirection() == LAYOUT_DIRECTION_RTL ? colors.length - colorId - 1 : colorId) * swatchWidth + (swatchWidth / 2.0f);
                float centerY = getPaddingTop() + offsetY + (swatchHeight / 2.0f);

                if (x > centerX - (swatchWidth / 2.0f) && x < centerX + (swatchWidth / 2.0f) && y > centerY - (swatchHeight / 2.0f) && y < centerY + (swatchHeight / 2.0f)) {
                    return colorId;
                }
            }
        } else {
            float swatchWidth = SWATCH_SIZE * getResources().getDisplayMetrics().density;
            float swatchMargin = SWATCH_MARGIN * getResources().getDisplayMetrics().density;

            int swatchCountX = Math.max((int) ((availableWidth + swatchMargin) / (swatchWidth + swatchMargin)), 1);
            int swatchCountY = (colors.length - 1) / swatchCountX + 1;
            if (swatchCountY == 1) {
                swatchCountX = colors.length;
            }

            float offsetX = (availableWidth - ((swatchCountX * swatchWidth) + ((swatchCountX - 1) * swatchMargin))) / 2.0f;
            float offsetY = (availableHeight - ((swatchCountY * swatchWidth) + ((swatchCountY - 1) * swatchMargin))) / 2.0f;

            int column = 0;
            int row = 0;
            for (int colorId = 0; colorId < colors.length; colorId++) {
                float centerX = getPaddingLeft() + offsetX + (getLayoutDirection() == LAYOUT_DIRECTION_RTL ? swatchCountX - column - 1 : column) * (swatchWidth + swatchMargin) + (swatchWidth / 2.0f);
                float centerY = getPaddingTop() + offsetY + row * (swatchWidth + swatchMargin) + (swatchWidth / 2.0f);

                if (x > centerX - (swatchWidth / 2.0f) && x < centerX + (swatchWidth / 2.0f) && y > centerY - (swatchWidth / 2.0f) && y < centerY + (swatchWidth / 2.0f)) {
                    return colorId;
                }

                column++;
                if (column == swatchCountX) {
                    row++;
                    column = 0;
                }
            }
        }

        return -1;
    }

    /**
     * selectedIndex is -1 when nothing is selected. In that case the setters pass 0 as the color.
     */
    public interface OnColorChangeListener {
        void onColorChange(ColorPickerView view, int selectedIndex, int selectedColor);
    }
}
