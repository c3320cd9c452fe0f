/*
 * Shows a titled list of FollowItem rows with one confirm button. The Builder collects the title
 * id, an optional title alignment, the items in the order they were added, and the button. build()
 * inflates the layout and sets the title. It attaches an adapter over the Builder's own items list
 * and makes a row click open that row's URL through an ACTION_VIEW intent.
 */
package com.norvira.AndroidLDialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A title and a list of pages to follow; a row opens its page in the browser.
 */
public class CustomFollowDialog extends BaseDialog {

    private CustomFollowDialog(Context context) {
        super(context, R.layout.dialog_follow_custom);
    }

    public static class Builder {

        private final Context context;
        /**
         * A string resource id, given to the constructor because every dialog needs a title.
         */
        private final int title;
        /**
         * When this is left null, build() does not change the gravity set by the layout.
         */
        private Alignment titleAlignment;
        private final ArrayList<FollowItem> items = new ArrayList<FollowItem>();
        private int positiveText;
        private DialogClickListener positiveListener;

        public Builder(Context context, int title) {
            this.context = context;
            this.title = title;
        }

        public Builder titleAlignment(Alignment alignment) {
            titleAlignment = alignment;
            return this;
        }

        public Builder addFollowItem(FollowItem item) {
            items.add(item);
            return this;
        }

        public Builder setPositiveButton(int text, DialogClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public CustomFollowDialog build() {
            CustomFollowDialog dialog = new CustomFollowDialog(context);
            TextView titleView = (TextView) dialog.findViewById(R.id.dialog_list_custom_title);
            titleView.setText(title);
            if (titleAlignment != null) {
                titleView.setGravity(titleAlignment.gravity);
            }
            ListView list = (ListView) dialog.findViewById(R.id.dialog_list_custom_list);
            // Resource id 0 is passed because getView below inflates its own row layout.
            list.setAdapter(new ArrayAdapter<FollowItem>(context, 0, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The recycled row is reused when one is given; a new row is inflated only
                    // when convertView is null.
                    View row = convertView != null ? convertView
                            : LayoutInflater.from(getContext()).inflate(R.layout.item_dialog_list_follow, parent, false);
                    FollowItem item = getItem(position);
                    ((ImageView) row.findViewById(R.id.item_dialog_list_image)).setImageResource(item.getDrawable());
                    ((TextView) row.findViewById(R.id.item_dialog_list_item)).setText(item.getName());
                    return row;
                }
            });
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reads from the same list the adapter shows, so the position matches the
                    // tapped row. An item with a null URL does nothing when tapped.
                    String url = items.get(position).getUrl();
                    if (url != null) {
                        // Started from the Builder's context; the dialog itself stays open.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                }
            });
            // Only the confirm button is bound. A label of 0 hides it, and a click dismisses the
            // dialog after the listener runs.
            dialog.bindButton(R.id.dialog_custom_confirm, positiveText, positiveListener);
            return dialog;
        }
    }
}
