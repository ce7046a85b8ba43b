/*
 * Shows MagicMatch entries as rows of name, location, about-me and looking-for text, each prefixed
 * with a localized label, and makes each row's edit button open the hosting activity's context
 * menu. Rows are recycled through a ViewHolder kept as the view's tag. getItem and getCount use
 * the adapter's own values list. The context has to be a MatchActivity, because the button
 * listener casts it to one.
 */
package at.valsavel.disqret.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import at.valsavel.disqret.core.MatchActivity;
import at.valsavel.disqret.core.R;
import at.valsavel.disqret.core.entity.MagicMatch;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for list @ class {@link at.valsavel.disqret.core.MatchActivity}, contains ite description and context listener {@link at.valsavel.disqret.core.adapter.MatchAdapter.OnItemBtnClickListener}
 */
public class MatchAdapter extends ArrayAdapter<MagicMatch> {
	private final Context context;
	private List<MagicMatch> values;

	public MatchAdapter(Context context, List<MagicMatch> values) {
		super(context, R.layout.list_item_match, values);
		this.context = context;
		// Copies the list, so changes to the caller's list do not reach the adapter until
		// swapItems is called.
		this.values = new ArrayList<MagicMatch>(values);
	}

	/**
	 * Holds one row's text views and its button listener, so a recycled row is rebound without new
	 * lookups.
	 */
	static class ViewHolder {
		public TextView name;
		public TextView location;
		public TextView aboutme;
		public TextView lookingfor;
		public ImageButton iBtn;
		public OnItemBtnClickListener btnListener;
	}
  
  /* (non-Javadoc)
   * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder = null;
    // Only a freshly inflated row gets a holder, a listener and setFocusable(false); the last
    // keeps row clicks working next to the button.
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.list_item_match, parent, false);
      
      holder = new ViewHolder();
      holder.name = (TextView)convertView.findViewById(R.id.list_item_match_name);
      holder.location = (TextView)convertView.findViewById(R.id.list_item_match_location);
      holder.aboutme = (TextView)convertView.findViewById(R.id.list_item_match_about_me);
      holder.lookingfor = (TextView)convertView.findViewById(R.id.list_item_match_looking_for);
      
      holder.iBtn = (ImageButton)convertView.findViewById(R.id.btn_list_item_match_edit);
      holder.btnListener = new OnItemBtnClickListener();
      holder.iBtn.setOnClickListener(holder.btnListener);
      holder.iBtn.setFocusable(false);
      
      convertView.setTag(holder);
    }else{
      holder = (ViewHolder) convertView.getTag();
    }
    
    // Each text is built as the label, one space, then the field value. The value is concatenated
    // as it is, so a null field shows as the word null.
    holder.name.setText(context.getString(R.string.tv_text_name__)+" "+values.get(position).name);
    holder.location.setText(context.getString(R.string.tv_text_location__)+" "+values.get(position).location);
    holder.aboutme.setText(context.getString(R.string.tv_text_about_me__)+" "+values.get(position).aboutme);
    holder.lookingfor.setText(context.getString(R.string.tv_text_search_for__)+" "+values.get(position).lookingfor);
    
    return convertView;
  }


	@Override
	public MagicMatch getItem(int position) {
		return values.get(position);
	}

  @Override
  public int getCount() {
    return values.size();
  }


	/**
	 * Replaces the list reference with the given list and redraws; unlike the constructor, this
	 * makes no copy.
	 */
	public void swapItems(List<MagicMatch> magicmoments) {
		this.values = magicmoments;
		notifyDataSetChanged();
	}

  /**
   * Context listener for list activity if item edit button pressed
   *
   */
  private class OnItemBtnClickListener implements View.OnClickListener{

    /**
     * Registers the clicked button with the activity for a context menu and opens that menu at
     * once.
     */
    @Override
    public void onClick(View clickedView) {
      ((MatchActivity)context).registerForContextMenu(clickedView);
      ((MatchActivity)context).openContextMenu(clickedView);
    }
    
  };

}
