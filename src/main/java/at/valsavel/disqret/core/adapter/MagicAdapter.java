/*
 * Binds a list of MagicM entries to rows that show a location, an unread-count bubble and a
 * formatted date, and makes each row's edit button open the hosting activity's context menu.
 * getView reuses rows through a ViewHolder stored as the row's tag. getItem and getCount read the
 * adapter's own values list, not the list handed to the superclass. swapItems replaces that list,
 * redraws the list and then tells an optional FragmentMagicMoments through notifyMe. The context
 * must be a MainActivity, because the button listener casts it to one.
 */
package at.valsavel.disqret.core.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.valsavel.disqret.core.MainActivity;
import at.valsavel.disqret.core.R;
import at.valsavel.disqret.core.entity.MagicM;
import at.valsavel.disqret.core.fragment.FragmentMagicMoments;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Adapter for list @ class FragmentMagicMoments, contains ite view description and context listener {@link at.valsavel.disqret.core.adapter.MagicAdapter.OnItemBtnClickListener}
 */
public class MagicAdapter extends ArrayAdapter<MagicM> {
	/**
	 * Gives the inflater in getView and is cast to MainActivity in the button listener.
	 */
	private final Context context;
	/**
	 * Source of every row's data: it starts as a copy of the constructor list and is later
	 * replaced by swapItems.
	 */
	private List<MagicM> values;
	/**
	 * Optional fragment told about list changes; it stays null until setView is called, and while
	 * it is null notifyView does nothing.
	 */
	private FragmentMagicMoments view;

	public MagicAdapter(Context context, List<MagicM> items) {
		super(context, R.layout.list_item_kontakt, items);
		this.context = context;
		this.values = new ArrayList<MagicM>(items);
	}

	/**
	 * Caches a row's child views and its listener so a recycled row is rebound without calling
	 * findViewById again.
	 */
	static class ViewHolder {
		public TextView location;
		public TextView timestamp;
		public TextView new_moments;
		public LinearLayout chatbubble;
		public ImageButton iBtn;
		public OnItemBtnClickListener btnListener;
		public View convertView;
	}
  
  /* (non-Javadoc)
   * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder = null;
    // A null convertView means no recycled row is available, so a new one is inflated and its
    // holder is built once.
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.list_item_magic, parent, false);
      holder = new ViewHolder();
      holder.location = (TextView)convertView.findViewById(R.id.list_item_magic_location);
      holder.timestamp = (TextView)convertView.findViewById(R.id.list_item_magic_timestamp);
      holder.new_moments = (TextView)convertView.findViewById(R.id.list_item_magic_new_moments);
      holder.chatbubble = (LinearLayout)convertView.findViewById(R.id.list_item_magic_magicbubble);
      holder.iBtn = (ImageButton)convertView.findViewById(R.id.btn_list_item_magic_edit);
      holder.convertView = convertView;
      
      holder.btnListener = new OnItemBtnClickListener();
      holder.iBtn.setOnClickListener(holder.btnListener);
      // Keeps the button from taking focus, so clicks on the rest of the row still reach the list.
      holder.iBtn.setFocusable(false);
      
      convertView.setTag(holder);
    }else{
      // A recycled row already carries the holder set as its tag when it was first inflated.
      holder = (ViewHolder) convertView.getTag();
    }
    
    holder.location.setText(values.get(position).location);
    // Both branches set the bubble's visibility and the background, because a recycled row keeps
    // whatever the previous item left there; for example, 3 new moments shows the bubble with "3",
    // and 0 hides it.
    if(values.get(position).new_moments>0){
      holder.chatbubble.setVisibility(View.VISIBLE);
      holder.new_moments.setText(String.valueOf(values.get(position).new_moments));
      //TODO: set background for unread
      holder.convertView.setBackgroundColor(Color.GREEN);
    }else{
      holder.chatbubble.setVisibility(View.GONE);
      //TODO: set background
      holder.convertView.setBackgroundColor(Color.RED);
    }
    
    if(values.get(position).timestamp>0){
      // The timestamp is treated as seconds and multiplied by 1000 because Date expects
      // milliseconds; a value of 0 or below hides the field and clears its text.
      Date date = new Date(values.get(position).timestamp*1000);
      holder.timestamp.setVisibility(View.VISIBLE);
      holder.timestamp.setText(DateFormat.format("dd.MMMM.yyyy", date));
    }else{
      holder.timestamp.setText("");
      holder.timestamp.setVisibility(View.GONE);
    }
    return convertView;
  }
      
	@Override
	public MagicM getItem(int position) {
		return values.get(position);
	}

  @Override
  public int getCount() {
    return values.size();
  }

	/**
	 * Stores the given list itself, not a copy, so later changes to that list show on the next
	 * redraw.
	 */
	public void swapItems(List<MagicM> items) {
		this.values = items;
		notifyDataSetChanged();
		notifyView();
	}

	public FragmentMagicMoments getView() {
		return view;
	}

	public void setView(FragmentMagicMoments view) {
		this.view = view;
	}

	public void notifyView() {
		if (view != null) {
			view.notifyMe();
		}
	}

	/**
	 * Contextmenu for list and expert view if button on ite is pressed
	 * 
	 */
	private class OnItemBtnClickListener implements View.OnClickListener {

		/**
		 * Registers the clicked button for a context menu and opens it at once, so the activity's
		 * context-menu callbacks receive the button as the view.
		 */
		@Override
		public void onClick(View clickedView) {

			((MainActivity) context).registerForContextMenu(clickedView);
			((MainActivity) context).openContextMenu(clickedView);
		}

	};

}
