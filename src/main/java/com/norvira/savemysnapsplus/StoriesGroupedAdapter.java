package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.habosa.javasnap.Story;

import java.util.ArrayList;

/**
 * Adapter for the grouped stories list: a header row per friend (its display name) and story
 * rows, which behave as in the chronological list.
 */
public class StoriesGroupedAdapter extends ArrayAdapter<StoriesGroupModel> {

	private final Activity activity;
	private final ArrayList<StoriesGroupModel> modelsArrayList;
	private final StorieslistviewAdapter<StoriesGroupedFragment> storyRows;

	public StoriesGroupedAdapter(Activity activity, StoriesGroupedFragment fragment, ArrayList<StoriesGroupModel> modelsArrayList, SessionApplication session) {
		super(activity, R.layout.stories_list_item, modelsArrayList);
		this.activity = activity;
		this.modelsArrayList = modelsArrayList;
		this.storyRows = new StorieslistviewAdapter<StoriesGroupedFragment>(activity, new ArrayList<Story>(), session, null, fragment);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StoriesGroupModel model = modelsArrayList.get(position);
		if (!model.isGroupHeader) {
			return storyRows.getStoryView(model.getStory(), parent);
		}
		// header view; getUsername holds the friend's display name
		View rowView = activity.getLayoutInflater().inflate(R.layout.stories_header_list_item, parent, false);
		TextView titleView = (TextView) rowView.findViewById(R.id.title);
		titleView.setText(model.getUsername());
		return rowView;
	}

}
