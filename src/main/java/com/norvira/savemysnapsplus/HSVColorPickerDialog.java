/*
 * Builds the dialog's layout in code: a colour preview box above three labelled sliders. The
 * colour is kept as one HSV array shared by the sliders, the preview and the OK handler. Each
 * slider writes its own component into the array and repaints the preview, and OK turns the array
 * into a colour for the listener.
 */
package com.norvira.savemysnapsplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Colour picker with hue, saturation and value sliders over a preview of the colour. OK passes the
 * chosen colour (never null) to the listener; Cancel passes nothing.
 */
public class HSVColorPickerDialog extends AlertDialog {

    public interface OnColorSelectedListener {
        public void colorSelected(Integer color);
    }

    /**
     * hsv[0] is the hue in degrees from 0 to 360; hsv[1] is saturation and hsv[2] is value, each
     * from 0 to 1.
     */
    private float[] hsv = new float[3];
    private View preview;

    public HSVColorPickerDialog(Context context, int initialColor, final OnColorSelectedListener listener) {
        super(context);

        // Seeds the array, and so the sliders, from the starting colour; for example, pure red
        // gives 0, 1, 1.
        Color.colorToHSV(initialColor, hsv);

        // 16dp in pixels, used both for padding and for the preview height. At density 2 this is
        // 32px of padding and a preview 96px tall.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        preview = new View(context);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3 * padding));

        addSlider(layout, R.string.colour_hue, 0, 360);
        addSlider(layout, R.string.colour_saturation, 1, 100);
        addSlider(layout, R.string.colour_value, 2, 100);
        // Each slider's progress is set before its listener is attached, so the preview must be
        // painted here once.
        updatePreview();

        setView(layout);

        setButton(BUTTON_POSITIVE, context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is called only from this handler.
                listener.colorSelected(Color.HSVToColor(hsv));
            }
        });
        // With a null listener, Cancel only closes the dialog and the colour listener is not
        // called.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.button_cancel), (DialogInterface.OnClickListener) null);
    }

    /**
     * A labelled slider for hsv[index]. Hue runs 0-360; saturation and value run 0-1 and use the
     * slider's 0-100.
     */
    private void addSlider(LinearLayout layout, int label, final int index, final int max) {
        TextView text = new TextView(getContext());
        text.setText(label);
        layout.addView(text);

        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(max);
        // Saturation and value are scaled to the 0-100 range; for example, saturation 0.5 gives 50
        // and hue 200.4 rounds to 200.
        seekBar.setProgress(Math.round(index == 0 ? hsv[0] : hsv[index] * 100));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The reverse scaling: value progress 75 gives 0.75, while hue progress is used
                // directly as degrees.
                hsv[index] = index == 0 ? progress : progress / 100f;
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(seekBar);
    }

    private void updatePreview() {
        preview.setBackgroundColor(Color.HSVToColor(hsv));
    }

}
