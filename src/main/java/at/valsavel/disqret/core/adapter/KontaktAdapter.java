/*
 * Feeds the contact list: each row shows the contact's name, greyed when the contact is blocked or
 * deleted, a profile picture loaded through the shared image loader, and a bubble with the count
 * of new messages. Each row's edit button opens a context menu on the hosting MainActivity.
 * swapItems replaces the list, refreshes the views and then calls back the registered fragment
 * through notifyMe.
 */
package at.valsavel.disqret.core.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.valsavel.disqret.core.Common;
import at.valsavel.disqret.core.MainActivity;
import at.valsavel.disqret.core.R;
import at.valsavel.disqret.core.entity.Kontakt;
import at.valsavel.disqret.core.fragment.FragmentKontakte;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

public class KontaktAdapter extends ArrayAdapter<Kontakt> {
	private final Context context;

	private List<Kontakt> values;
	/**
	 * The fragment called back after a swap; it stays null until setView, and notifyView skips the
	 * call while it is null.
	 */
	private FragmentKontakte view;

	static class ViewHolder {
		public TextView name;
		public TextView messages;
		public ImageView image;
		public LinearLayout chatbubble;
		public ImageButton iBtn;
		public OnItemBtnClickListener btnListener;
	}

	public KontaktAdapter(Context context, List<Kontakt> values) {
		super(context, R.layout.list_item_kontakt, values);
		this.context = context;
		// Copied, so the caller's list can change without affecting rows until swapItems.
		this.values = new ArrayList<Kontakt>(values);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.list_item_kontakt, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView)convertView.findViewById(R.id.list_item_kontakt_label);
			holder.messages = (TextView)convertView.findViewById(R.id.list_item_kontakt_messages);
			holder.image = (ImageView)convertView.findViewById(R.id.list_item_kontakt_image);
			holder.chatbubble = (LinearLayout)convertView.findViewById(R.id.list_item_kontakt_chatbubble);
			holder.iBtn = (ImageButton)convertView.findViewById(R.id.btn_list_item_kontakt_edit);
			// One listener per inflated row that holds no position, so it only opens the context
			// menu on the button itself.
			holder.btnListener = new OnItemBtnClickListener();
			holder.iBtn.setOnClickListener(holder.btnListener);
			// A focusable child in a list row would take the touch focus and stop item clicks on
			// the row, so the button is made non-focusable.
			holder.iBtn.setFocusable(false);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		holder.name.setText(values.get(position).name);

		// Both colours are set on every bind because recycled rows keep the colour of the contact
		// shown before.
		if (values.get(position).state == Kontakt.STATE_BLOCKED || values.get(position).state == Kontakt.STATE_DELETED) {
			holder.name.setTextColor(Color.GRAY);
		} else {
			holder.name.setTextColor(Color.BLACK);
		}

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.showImageForEmptyUri(R.drawable.ic_kontakt)
				.showImageOnFail(R.drawable.ic_kontakt)
				.showImageOnLoading(R.drawable.ic_kontakt)
				.build();
		// The image field is a file name appended to the profile path, with the contact icon shown
		// while loading and for an empty URI or a failed load.
		Common.imageloader.displayImage("http://chatapp.example/media/profile/"
				+ values.get(position).image, holder.image, options);

		// Only a positive count shows the bubble; zero or less hides it, which also clears a
		// bubble left on a recycled row.
		if (values.get(position).new_messages > 0) {
			holder.chatbubble.setVisibility(View.VISIBLE);
			holder.messages.setText(String.valueOf(values.get(position).new_messages));
		} else {

			holder.chatbubble.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public Kontakt getItem(int position) {
		return values.get(position);
	}

	@Override
	public int getCount() {
		return values.size();
	}

	public void swapItems(List<Kontakt> items) {
		// Takes the caller's list without copying, unlike the constructor.
		values = items;
		this.notifyDataSetChanged();
		// The fragment is told about the swap only after the adapter has notified its observers.
		this.notifyView();
	}

	/**
	 * This getView takes no arguments and returns the fragment, unlike the row-building
	 * getView(int, View, ViewGroup).
	 */
	public FragmentKontakte getView() {
		return view;
	}

	public void setView(FragmentKontakte view) {
		this.view = view;
	}

	public void notifyView() {
		if (view != null)
			view.notifyMe();
	}

	private class OnItemBtnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View clickedView) {
			((MainActivity)context).registerForContextMenu(clickedView);
			((MainActivity)context).openContextMenu(clickedView);

		}
	}
}
