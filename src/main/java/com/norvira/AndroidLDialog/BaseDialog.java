package com.norvira.AndroidLDialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

/**
 * Common base of the dialogs: the Light theme and the flat buttons.
 */
public class BaseDialog extends Dialog {

    public enum Alignment {
        CENTER(Gravity.CENTER_HORIZONTAL);

        final int gravity;

        Alignment(int gravity) {
            this.gravity = gravity;
        }
    }

    protected BaseDialog(Context context, int layout) {
        super(context, R.style.Light);
        setContentView(layout);
    }

    /**
     * A button whose label was never set is hidden. A click runs the listener, if any, and
     * dismisses the dialog.
     */
    void bindButton(int id, int label, final DialogClickListener listener) {
        Button button = (Button) findViewById(id);
        if (label == 0) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick();
                }
                dismiss();
            }
        });
    }
}
