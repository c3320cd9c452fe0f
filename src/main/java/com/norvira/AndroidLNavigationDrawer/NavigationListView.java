/*
 * A ListView that owns its list of NavigationItem rows and the ArrayAdapter over that list.
 * addNavigationItem and clearAll change the list and then notify the adapter. Each row shows the
 * item's icon and its title, blue when highlighted and dark grey otherwise. A tap passes the
 * title, the whole list and the position to the registered listener.
 */
package com.norvira.AndroidLNavigationDrawer;

import android.content.Context;
import android.util.AttributeSet;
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
 * The list of a navigation drawer: rows of an icon and a title, reported by title when tapped.
 */
public class NavigationListView extends ListView {

    public interface NavigationItemClickListener {
        /**
         * The listener receives the view's own items list, not a copy.
         */
        public void onNavigationItemSelected(String item, ArrayList<NavigationItem> items, int position);
    }

    /**
     * Shared with the adapter. Every change must be followed by notifyDataSetChanged, as the two
     * mutators below do.
     */
    private final ArrayList<NavigationItem> items = new ArrayList<NavigationItem>();
    private final ArrayAdapter<NavigationItem> adapter;
    private NavigationItemClickListener listener;

    /**
     * This two-argument form is the constructor Android uses when the view is inflated from an XML
     * layout.
     */
    public NavigationListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ArrayAdapter<NavigationItem>(context, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.item_navigation, parent, false);
                NavigationItem item = getItem(position);
                ((ImageView) row.findViewById(R.id.item_navigation_img)).setImageResource(item.getIcon());
                TextView title = (TextView) row.findViewById(R.id.item_navigation_title);
                title.setText(item.getTitle());
                // The colour is chosen anew on every bind, so a recycled row never keeps the
                // colour of its previous item.
                title.setTextColor(getContext().getResources().getColor(item.isHighlight() ? R.color.blue : R.color.dark_grey));
                return row;
            }
        };
        setAdapter(adapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps made before a listener is set are ignored.
                if (listener != null) {
                    listener.onNavigationItemSelected(items.get(position).getTitle(), items, position);
                }
            }
        });
    }

    public void clearAll() {
        items.clear();
        adapter.notifyDataSetChanged();
    }

    public void addNavigationItem(String title, int icon, boolean highlight) {
        items.add(new NavigationItem(title, icon, highlight));
        adapter.notifyDataSetChanged();
    }

    public void setNavigationItemClickListener(NavigationItemClickListener listener) {
        this.listener = listener;
    }
}
