package com.cydario.calendar;
import android.view.InflateException;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.util.List;

public class TimeLineActivity extends AppCompatActivity {
    boolean useDarkTheme = false;

    int colorScheme = 0;

    TimeLineView timeLineView;

    float screenDensityScale = 1;

    private float popupWindowExtraWidth, popupWindowExtraHeight;
    private int popupWindowExtraHeightHalf;

    private boolean dialogViewChanged;

    PopupWindow popupWindowShown;

    /**
     * Shows a color palette as a popup beside colorView; picking a color sets it on the layer and
     * recolors colorView. Any inflation or display failure is reported with a snack instead of
     * propagating.
     */
    private void selectColor(Layer layer, TextView colorView, int layerViewHeight) {
        try {
            View layout = Calendar.getLayoutInflater(this,  useDarkTheme, colorScheme).inflate(R.layout.palette_layout, null);

            GridView palette = layout.findViewById(R.id.palette_gridview);

            List<Integer> colorList = Colors.getColorList(this);
            // indexOf gives -1 when the layer's color is not in the list, and then no grid cell is
            // preselected.
            int colorGridPosition = colorList.indexOf(layer.getColor());
            palette.setAdapter(new PaletteAdapter(this, R.layout.paletteadapter_layout, colorList, colorGridPosition));
            if(colorGridPosition != -1)
                palette.setSelection(colorGridPosition);

            float extraSpace = layerViewHeight - popupWindowExtraHeight;
            // Rows of 48 dp fit into the height left over after the popup's extra height. For
            // example, a 200 px layer view with 40 px extra height at scale 2 gives 160 / 96,
            // which is 1 row.
            int rows = (int)(extraSpace / (48 * screenDensityScale));
            int yOffset;
            // A single row is widened to two, and the popup is shifted up by one row
            if(rows == 1) {
                // Rows of zero or below are not corrected and give a popup no taller than the
                // extra height.
                yOffset = -(int)(48 * screenDensityScale);
                rows++;
            } else
                yOffset = 0;

            final PopupWindow popupWindow = new PopupWindow(layout,
                    Math.min((int) (240 * screenDensityScale + popupWindowExtraWidth), timeLineView.getWidth() - (int) popupWindowExtraWidth),
                    (int) (48 * rows * screenDensityScale + popupWindowExtraHeight),
                    true);

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Clears the shown-popup reference however the popup closes.
                    popupWindowShown = null;
                }
            });

            palette.setOnItemClickListener((parent, view, position, id) -> {
                // Clicks past the end of the color list only close the popup.
                if (position < colorList.size()) {
                    int color = colorList.get(position);
                    layer.setColor(color);
                    colorView.setBackgroundColor(color);
                    colorView.setTextColor(Calendar.getColor(this, ColorTools.isColorDark(color) ? R.color.dark_primary_text : R.color.light_primary_text));
                    dialogViewChanged = true;
                }

                popupWindow.dismiss();
            });

            popupWindow.setBackgroundDrawable(Calendar.getDrawable(this, useDarkTheme ? R.drawable.window_dark : R.drawable.window));
            popupWindow.setOutsideTouchable(true);
            popupWindowShown = popupWindow;
            // Anchors at colorView's right edge, lifted to its top, by half the extra height and
            // by any one-row shift.
            popupWindow.showAsDropDown(colorView, colorView.getWidth(), yOffset - colorView.getHeight() - popupWindowExtraHeightHalf);
        } catch(InflateException inflateException) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch(Exception | Error exception2) {
                // Failure to show the message is ignored
            }
        } catch(Exception | Error e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch(Exception | Error exception2) {
                // Failure to show the message is ignored
            }
        } }
}
