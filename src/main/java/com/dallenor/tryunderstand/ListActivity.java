/*
 * Base screen for the app's lists. It inflates the shared list layout and binds a SimpleAdapter
 * over its own items list of maps. The adapter is given no keys to copy, so each row comes from
 * the subclass layout and is filled by onItemGetView after onItemViewInit sets its alternating
 * background. Subclasses add rows with addItem or clear them with removeAllItems, and both notify
 * the adapter. Taps reach onItemClicked with the tapped row's map.
 */
package com.dallenor.tryunderstand;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Базоая активность для отображения списка данных
 */
public abstract class ListActivity extends DesignedActivity {

	private SimpleAdapter adapter;
	private ListView listView;
	/**
	 * The adapter holds this same list by reference, so it must be changed in place through
	 * addItem and removeAllItems, not replaced.
	 */
	private List<Map<String, ?>> items = new ArrayList<Map<String, ?>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		listView = (ListView) findViewById(R.id.list);
		// installAdapter calls the subclass's getLayoutResId during onCreate, so that method must
		// not depend on state the subclass sets after super.onCreate.
		installAdapter();
	}
	
	protected void setHeaderDrawable(int resId) {
        ImageView img = (ImageView) findViewById(R.id.header);
        img.setImageResource(resId);
	}
	
	protected void removeComment() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.container);
		View comment = findViewById(R.id.comment);
        if (comment != null) {
        	ll.removeView(comment);
        }
	}
	
	protected void setCommentText(String comment) {
        TextView tv = (TextView) findViewById(R.id.comment_text);
        tv.setText(comment);
	}
	
	protected Map<String, ?> getItem(int index) {
		return items.get(index);
	}

	protected int getItemsCount() {
		return items.size();
	}

	protected void addItem(Map<String, ?> objectInfo) {
		items.add(objectInfo);
		adapter.notifyDataSetChanged();
	}

	protected void removeAllItems() {
		items.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Even positions get list_bgs_1 and odd ones get list_bgs_2, so rows 0, 1, 2 show 1, 2, 1.
	 */
	protected void onItemViewInit(int position, View view) {
        // Фон ячейки
        view.setBackgroundResource(((position % 2) == 0 ? R.drawable.list_bgs_1 : R.drawable.list_bgs_2));
	}

	private void installAdapter() {
		int layoutResId = getLayoutResId();
		// With empty key and view-id arrays, SimpleAdapter binds nothing itself, and all filling
		// happens in onItemGetView.
		String[] attrNames = new String[] {};
		int[] controlsResId = new int[] {};
		adapter = new SimpleAdapter(this, items, layoutResId, attrNames, controlsResId) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				onItemViewInit(position, view);
				onItemGetView(items.get(position), view);
				return view;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// No header views are added here, so the click index maps directly into items.
				onItemClicked(items.get(index));
			}
		});
	}
	
	public abstract void onItemGetView(Map<String, ?> objectInfo, View view);

	public abstract void onItemClicked(Map<String, ?> objectInfo);

	public abstract int getLayoutResId();
}
