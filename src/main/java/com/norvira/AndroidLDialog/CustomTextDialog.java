/*
 * Builds a dialog with a title, an editable text field and up to two buttons. build() sets the
 * title, pre-fills and hints the field, then binds the buttons. The positive listener is wrapped
 * so that it receives the field's text at the moment of the click, after which bindButton
 * dismisses the dialog.
 */
package com.norvira.AndroidLDialog;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A title, one line of text input, and a positive button that hands back the text as typed.
 */
public class CustomTextDialog extends BaseDialog {

    private CustomTextDialog(Context context) {
        super(context, R.layout.dialog_custom_edittext);
    }

    public static class Builder {

        private final Context context;
        private CharSequence title;
        /**
         * When null, the field starts empty.
         */
        private String contentString;
        /**
         * A string resource id; 0 means no hint.
         */
        private int contentHint;
        private int positiveText;
        private int negativeText;
        private TextDialogClickListener positiveListener;
        private DialogClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder titleText(int title) {
            this.title = context.getText(title);
            return this;
        }

        public Builder titleText(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentString(String content) {
            contentString = content;
            return this;
        }

        public Builder setContentHintString(int hint) {
            contentHint = hint;
            return this;
        }

        public Builder setPositiveButton(int text, TextDialogClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, DialogClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public CustomTextDialog build() {
            CustomTextDialog dialog = new CustomTextDialog(context);
            ((TextView) dialog.findViewById(R.id.dialog_custom_title)).setText(title);
            final EditText input = (EditText) dialog.findViewById(R.id.dialog_custom_content);
            if (contentString != null) {
                input.setText(contentString);
                // Puts the cursor after the pre-filled text, so typing appends to it.
                input.setSelection(contentString.length());
            }
            if (contentHint != 0) {
                input.setHint(contentHint);
            }
            // Copied into a final local so the anonymous listener below can read it.
            final TextDialogClickListener listener = positiveListener;
            // With no listener, null is passed and the button only dismisses. Otherwise the text
            // is read when the button is clicked, not when the dialog is built.
            dialog.bindButton(R.id.dialog_custom_confirm, positiveText, listener == null ? null : new DialogClickListener() {
                @Override
                public void onClick() {
                    listener.onClick(input.getText().toString());
                }
            });
            // The negative listener takes no arguments, so it gets none of the typed text.
            dialog.bindButton(R.id.dialog_custom_cancel, negativeText, negativeListener);
            return dialog;
        }
    }
}
