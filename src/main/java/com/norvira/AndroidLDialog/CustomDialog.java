/*
 * Builds a dialog with a title, a message and up to two buttons. The Builder only records texts,
 * label ids and listeners, and build() creates the dialog and fills its views. The layout holds
 * two button groups, one side by side and one stacked. build() hides one group and binds the other
 * through bindButton, so a label id left at 0 hides that button.
 */
package com.norvira.AndroidLDialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * A title, a message that keeps its links, and a positive and an optional negative button.
 */
public class CustomDialog extends BaseDialog {

    /**
     * Private, so these dialogs are made only through Builder.build().
     */
    private CustomDialog(Context context) {
        super(context, R.layout.dialog_custom);
    }

    public static class Builder {

        // labels longer than this together are stacked instead of side by side
        private static final int MAX_ALONGSIDE_LENGTH = 20;

        private final Context context;
        private CharSequence title;
        private CharSequence content;
        /**
         * 0 means no label was set, and bindButton then hides the button; the same holds for
         * negativeText.
         */
        private int positiveText;
        private int negativeText;
        private DialogClickListener positiveListener;
        private DialogClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder titleText(int title) {
            // getText resolves the resource at once and keeps any styling spans, unlike getString.
            this.title = context.getText(title);
            return this;
        }

        public Builder setContent(int content) {
            this.content = context.getText(content);
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setPositiveButton(int text, DialogClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, DialogClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public CustomDialog build() {
            CustomDialog dialog = new CustomDialog(context);
            ((TextView) dialog.findViewById(R.id.dialog_custom_title)).setText(title);
            ((TextView) dialog.findViewById(R.id.dialog_custom_content)).setText(content);
            // Stacking needs both labels, so a single button always stays in the side-by-side row.
            // For example, labels of 12 and 10 characters sum to 22, which is over 20, so they
            // stack; labels of 10 and 10 sum to 20 and stay alongside.
            boolean stacked = positiveText != 0 && negativeText != 0
                    && context.getText(positiveText).length() + context.getText(negativeText).length() > MAX_ALONGSIDE_LENGTH;
            if (stacked) {
                // The unused group is set to GONE so that only one set of buttons takes space.
                dialog.findViewById(R.id.dialog_custom_alongside_buttons).setVisibility(View.GONE);
                dialog.bindButton(R.id.dialog_custom_confirm_stacked, positiveText, positiveListener);
                dialog.bindButton(R.id.dialog_custom_cancel_stacked, negativeText, negativeListener);
            } else {
                dialog.findViewById(R.id.dialog_custom_stacked_buttons).setVisibility(View.GONE);
                dialog.bindButton(R.id.dialog_custom_confirm, positiveText, positiveListener);
                dialog.bindButton(R.id.dialog_custom_cancel, negativeText, negativeListener);
            }
            // The dialog is returned unshown; the caller must call show().
            return dialog;
        }
    }
}
