/*
 * Feeds a ListView with chat messages, using four row layouts chosen by sender (own messages on
 * the right, others on the left) and by whether the message is an image. The adapter keeps its own
 * list, and swapItems replaces it and can ask for a scroll to the end. Text rows are filled
 * directly. Image rows load through the shared image loader, are scaled to the screen width, and
 * scroll to the end when the last row finishes loading. Overriding notifyDataSetChanged makes the
 * ListView redraw its visible rows on each change.
 */
package at.valsavel.disqret.core.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.valsavel.disqret.core.Common;
import at.valsavel.disqret.core.R;
import at.valsavel.disqret.core.entity.Chat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatAdapter extends ArrayAdapter<Chat> {

	private static final int VIEW_TYPE_LEFT = 0;
	private static final int VIEW_TYPE_RIGHT = 1;
	private static final int VIEW_TYPE_LEFT_IMAGE = 2;
	private static final int VIEW_TYPE_RIGHT_IMAGE = 3;

	/**
	 * Must equal the number of distinct values getItemViewType returns, so the ListView only hands
	 * back a recycled view of the same layout.
	 */
	private static final int VIEW_TYPE_COUNT = 4;

	private final Context context;
	/**
	 * The list that goToLast scrolls and notifyDataSetChanged invalidates.
	 */
	private ListView mListView;

	private List<Chat> values;
	/**
	 * Set by swapItems, checked at the end of each getView and cleared by goToLast, so a swap
	 * causes one scroll to the end.
	 */
	private boolean toLast = false;

	/**
	 * Caches the looked-up child views per row: image rows leave text null, text rows leave image
	 * null.
	 */
	static class ViewHolder {
		public TextView text;
		public TextView date;
		public ImageView read;
		public ImageView image;
	}

	public ChatAdapter(Context context, ListView parent, List<Chat> values) {
		super(context, R.layout.list_item_chat_left, values);
		this.context = context;
		this.mListView = parent;
		// Copied, so changes to the caller's list stay hidden until swapItems; getItem and
		// getCount read this copy, not the list given to super.
		this.values = new ArrayList<Chat>(values);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		ViewHolder holder = null;
		LayoutInflater inflater;

		// A recycled view always comes from the same view type, so the holder in its tag matches
		// the layout needed here.
		if (convertView == null) {

			holder = new ViewHolder();
			inflater = (LayoutInflater)context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (type == VIEW_TYPE_LEFT) {
				convertView = inflater.inflate(R.layout.list_item_chat_left, parent, false);
				holder.date = (TextView)convertView.findViewById(R.id.list_item_chat_date);
				holder.text = (TextView)convertView.findViewById(R.id.list_item_chat_text);
				holder.read = (ImageView)convertView.findViewById(R.id.list_item_chat_read);
			} else
				if (type == VIEW_TYPE_RIGHT) {
					convertView = inflater.inflate(R.layout.list_item_chat_right, parent, false);
					holder.date = (TextView)convertView.findViewById(R.id.list_item_chat_date_right);
					holder.text = (TextView)convertView.findViewById(R.id.list_item_chat_text_right);
					holder.read = (ImageView)convertView.findViewById(R.id.list_item_chat_read_right);
				} else
					if (type == VIEW_TYPE_LEFT_IMAGE) {
						convertView = inflater.inflate(R.layout.list_item_chat_left_image, parent, false);
						holder.date = (TextView)convertView.findViewById(R.id.list_item_chat_date_left_image);
						holder.image = (ImageView)convertView.findViewById(R.id.list_item_chat_image_left_image);
						holder.read = (ImageView)convertView.findViewById(R.id.list_item_chat_read_left_image);
					} else
						if (type == VIEW_TYPE_RIGHT_IMAGE) {
							convertView = inflater.inflate(R.layout.list_item_chat_right_image, parent, false);
							holder.date = (TextView)convertView.findViewById(R.id.list_item_chat_date_right_image);
							holder.image = (ImageView)convertView.findViewById(R.id.list_item_chat_image_right_image);
							holder.read = (ImageView)convertView.findViewById(R.id.list_item_chat_read_right_image);
						}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		if (values.get(position).image == Chat.IMAGE) {
			// The date is stored as seconds in a string, so "60" becomes 60000 ms before being
			// formatted as day, full month name, year and time.
			Date date = new Date(Long.parseLong(values.get(position).date) * 1000);

			holder.date.setText(DateFormat.format("dd.MMMM.yyyy HH:mm", date));
			// The refresh icon stands in while loading and when the URI is empty or loading fails.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.showImageForEmptyUri(R.drawable.ic_action_refresh)
					.showImageOnFail(R.drawable.ic_action_refresh)
					.showImageOnLoading(R.drawable.ic_action_refresh)
					.build();
			// For image messages, text holds the image file name appended to the media path.
			Common.imageloader.displayImage("http://chatapp.example/media/chat/"
					+ values.get(position).text, holder.image, options, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					// Scale the image to the screen width minus the margins, keeping its aspect ratio
					DisplayMetrics displaymetrics = new DisplayMetrics();
					((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					// Target width is the screen width minus six horizontal margins, and height
					// keeps the aspect ratio: a 1080 px screen with 16 px margins gives 984, and
					// an 800x600 image (ratio 1.333) gives height 738.
					int width = displaymetrics.widthPixels;
					width -= context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 6;
					double ratio = (double)loadedImage.getWidth() / loadedImage.getHeight();
					int height = (int)(width / ratio);
					Bitmap bitmap = Bitmap.createScaledBitmap(loadedImage, width, height, false);
					ImageView imageView = (ImageView)view;
					imageView.setImageBitmap(bitmap);

					// True only for the last row: with 10 rows, 8 < position holds only for
					// position 9.
					if ((getCount() - 2) < position) {
						goToLast();
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});

			// The read marker is hidden while the message is unread and shown once it has been
			// read.
			if (values.get(position).unread) {
				holder.read.setVisibility(View.GONE);
			} else {
				holder.read.setVisibility(View.VISIBLE);
			}
		} else {
			Date date = new Date(Long.parseLong(values.get(position).date) * 1000);
			holder.date.setText(DateFormat.format("dd.MMMM.yyyy HH:mm", date));
			holder.text.setText(values.get(position).text);

			if (values.get(position).unread) {
				holder.read.setVisibility(View.GONE);
			} else {
				holder.read.setVisibility(View.VISIBLE);
			}
		}

		// Applies a scroll requested by swapItems once a row has been bound.
		if (toLast) {
			goToLast();
		}

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// Own messages go right and others left, and the image flag picks the image variant of
		// each side.
		return values.get(position).self ? (values.get(position).image == Chat.IMAGE) ? VIEW_TYPE_RIGHT_IMAGE
				: VIEW_TYPE_RIGHT
				: (values.get(position).image == Chat.IMAGE) ? VIEW_TYPE_LEFT_IMAGE : VIEW_TYPE_LEFT;

	}

	@Override
	public Chat getItem(int position) {
		return values.get(position);
	}

	@Override
	public int getCount() {
		return values.size();
	}

	public void swapItems(List<Chat> items, boolean toLast) {
		// Takes the caller's list as is, unlike the constructor, which copies it.
		values = items;
		this.toLast = toLast;
		this.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		// invalidateViews makes the visible rows rebind before observers are notified.
		mListView.invalidateViews();
		super.notifyDataSetChanged();
	}

	private void goToLast() {
		toLast = false;
		// Jumps to the end at once, then smooth-scrolls there too.
		mListView.setSelection(getCount());
		mListView.smoothScrollToPosition(getCount());
	}
}
