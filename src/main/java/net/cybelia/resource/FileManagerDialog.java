/*
 * Builds a custom dialog from a Builder. The Builder collects an icon, title, message, custom
 * view, item list and up to three buttons, then create() or show() passes the builder itself into
 * the dialog. The dialog reads the builder's fields only in onCreate, where it fills an inflated
 * layout and makes each section visible only when its data is present. List entries are wrapped
 * with a checked flag, which setChecked changes and the inner adapter draws as a checked or
 * unchecked icon. Views and the adapter exist only after onCreate, so setChecked and getView rely
 * on the dialog having been created.
 */
package net.cybelia.resource;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.cybelia.resource.util.ResourceUtils;

public class FileManagerDialog extends Dialog {
	private Context mContext;
	/**
	 * Held by reference and read in onCreate, so builder changes made before the dialog is first
	 * created still take effect.
	 */
	private Builder builder;
	private LinearLayout dialog_view;
	private ImageView dialog_icon;
	private TextView dialog_title;
	private TextView dialog_message;
	private ListView dialog_items;
	private Button button_1;
	private Button button_2;
	private Button button_3;
	private LinearLayout button_list;
	private ItemsAdapter adapter;
	/**
	 * One entry per builder item, in the same order, so list positions, listener positions and
	 * setChecked indexes all match builder.items.
	 */
	private ArrayList<ItemData> items;
	
	public FileManagerDialog(Context context, Builder build) {
		super(context, android.R.style.Theme_Dialog);
		mContext = context;
		builder = build;
		items = new ArrayList<ItemData>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView below, which is why it comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.dialog, null);
		
		// Width is 90% of the shorter screen side, so it is the same in both orientations, e.g.
		// 1080x1920 or 1920x1080 gives (int)(1080 * 0.9) = 972 px.
		DisplayMetrics dm = ResourceUtils.getDisplayMetrics(mContext);
		int screen_x;
		if(dm.widthPixels < dm.heightPixels){
			screen_x = dm.widthPixels;
		}else{
			screen_x = dm.heightPixels;
		}
		screen_x = (int) (screen_x * 0.9);
		setContentView(view, new ViewGroup.LayoutParams(screen_x, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		dialog_icon = (ImageView) findViewById(R.id.dialog_icon);
		dialog_title = (TextView) findViewById(R.id.dialog_title);
		dialog_message = (TextView) findViewById(R.id.dialog_message);
		dialog_view = (LinearLayout) findViewById(R.id.dialog_view);
		dialog_items = (ListView) findViewById(R.id.dialog_items);
		setCancelable(builder.cancelable);
		button_1 = (Button) findViewById(R.id.button_1);
		button_2 = (Button) findViewById(R.id.button_2);
		button_3 = (Button) findViewById(R.id.button_3);
		button_list = (LinearLayout) findViewById(R.id.button_list);
		
		// Zero means no icon was set, so the layout's own image is left in place.
		if(builder.iconId != 0){
			dialog_icon.setImageResource(builder.iconId);
		}
		
		if(!TextUtils.isEmpty(builder.title)){
			dialog_title.setText(builder.title);
		}
		
		// A null or empty message leaves the message view untouched; only a real message is made
		// visible.
		if(!TextUtils.isEmpty(builder.message)){
			dialog_message.setText(builder.message);
			dialog_message.setVisibility(View.VISIBLE);
		}
		
		// The custom view becomes the first child of dialog_view, which is what getView() later
		// returns.
		if(null != builder.view){
			dialog_view.addView(builder.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			dialog_view.setVisibility(View.VISIBLE);
		}
		
		// Every entry starts unchecked; checking is done only through setChecked.
		if(null != builder.items){
			for(int i=0; i<builder.items.length; i++){
				items.add(new ItemData(false, builder.items[i]));
			}
			adapter = new ItemsAdapter(mContext);
			dialog_items.setAdapter(adapter);
			dialog_items.setVisibility(View.VISIBLE);
			dialog_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
					// The item listener may be null, in which case a click does nothing; a click
					// never dismisses the dialog here.
					if(null != builder.onItemClickListener){
						builder.onItemClickListener.onClick(FileManagerDialog.this, position);
					}
				}
			});
		}
		
		// A button is shown only when it has both a non-empty label and a listener. The listener
		// receives 1, 2 or 3 as its which argument and must dismiss the dialog itself if needed.
		if(!TextUtils.isEmpty(builder.button1)){
			if(null != builder.onClickListener1){
				button_1.setText(builder.button1);
				button_1.setVisibility(View.VISIBLE);
				button_list.setVisibility(View.VISIBLE);
				button_1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						builder.onClickListener1.onClick(FileManagerDialog.this, 1);
					}
				});
			}
		}
		
		if(!TextUtils.isEmpty(builder.button2)){
			if(null != builder.onClickListener2){
				button_2.setText(builder.button2);
				button_2.setVisibility(View.VISIBLE);
				button_list.setVisibility(View.VISIBLE);
				button_2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						builder.onClickListener2.onClick(FileManagerDialog.this, 2);
					}
				});
			}
		}
		
		if(!TextUtils.isEmpty(builder.button3)){
			if(null != builder.onClickListener3){
				button_3.setText(builder.button3);
				button_3.setVisibility(View.VISIBLE);
				button_list.setVisibility(View.VISIBLE);
				button_3.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						builder.onClickListener3.onClick(FileManagerDialog.this, 3);
					}
				});
			}
		}
	}
	
	/**
	 * Changes only the flag at index, so several entries can be checked at once. It needs onCreate
	 * to have run with items set, since the adapter is created only then, and index must lie
	 * within the item list.
	 */
	public void setChecked(int index, boolean checked){
		items.get(index).setChecked(checked);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns the builder's custom view, or null when none was added.
	 */
	public View getView(){
		return dialog_view.getChildAt(0);
	}
	
	private final class ItemsAdapter extends BaseAdapter{
		private Context mContext;
		
		public ItemsAdapter(Context context){
			mContext = context;
		}
		
		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through the ViewHolder tag, so a reused row skips inflation and
		 * findViewById.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			ViewHolder holder;
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.dialog_item, null);
				holder = new ViewHolder();
				holder.text1 = (TextView) convertView.findViewById(R.id.text1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ItemData item = items.get(position);

			// Both branches set the drawable, so a recycled row never keeps the previous row's
			// check state.
			if(item.checked){
				holder.text1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_checked, 0, 0, 0);
			}else{
				holder.text1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unchecked, 0, 0, 0);
			}
			holder.text1.setText(item.name);
			return convertView;
		}
	}
	
	private final static class ViewHolder {
		public TextView text1;
	}
	
	/**
	 * Pairs an item label with its checked state. The state is kept here rather than in the row
	 * view, because row views are reused.
	 */
	private final static class ItemData {
		private boolean checked;
		private String name;
		
		public ItemData(boolean check, String text){
			checked = check;
			name = text;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}
	}
	
	/**
	 * Public fields hold the configuration the dialog reads in onCreate. Each setter returns this
	 * for chaining, and the int overloads resolve string resources through the context.
	 */
	public final static class Builder {
		private Context mContext;
		public int iconId = 0;
		public String title;
		public String message;
		public boolean cancelable = true;
		public View view;
		public String[] items;
		public OnClickListener onItemClickListener;
		
		public String button1;
		public String button2;
		public String button3;
		
		public OnClickListener onClickListener1;
		public OnClickListener onClickListener2;
		public OnClickListener onClickListener3;
		
		public Builder(Context context){
			mContext = context;
		}
		
		public Builder setDialogIcon(int icon){
			iconId = icon;
			return this;
		}
		
		public Builder setDialogTitle(int title){
			return setDialogTitle(mContext.getString(title));
		}
		
		public Builder setDialogTitle(String title){
			this.title = title;
			return this;
		}
		
		public Builder setDialogMessage(int msg){
			return setDialogMessage(mContext.getString(msg));
		}
		
		public Builder setDialogMessage(String msg){
			this.message = msg;
			return this;
		}
		
		public Builder setDialogCancelable(boolean cancelable){
			this.cancelable = cancelable;
			return this;
		}
		
		public Builder setDialogView(View view){
			this.view = view;
			return this;
		}
		
		public Builder setDialogView(int layout){
			// Inflated with no parent, so the layout root's own size params are not applied; the
			// dialog adds it with MATCH_PARENT width and WRAP_CONTENT height.
			view = LayoutInflater.from(mContext).inflate(layout, null);
			return this;
		}
		
		/**
		 * Reads a string-array resource and delegates to the String[] overload.
		 */
		public Builder setDialogItems(int items, OnClickListener listener){
			return setDialogItems(mContext.getResources().getStringArray(items), listener);
		}
		
		public Builder setDialogItems(String[] items, OnClickListener listener){
			this.items = items;
			this.onItemClickListener = listener;
			return this;
		}
		
		public Builder setButton1(int msg, OnClickListener listener){
			return setButton1(mContext.getString(msg), listener);
		}
		
		public Builder setButton1(String msg, OnClickListener listener){
			button1 = msg;
			onClickListener1 = listener;
			return this;
		}
		
		public Builder setButton2(int msg, OnClickListener listener){
			return setButton2(mContext.getString(msg), listener);
		}
		
		public Builder setButton2(String msg, OnClickListener listener){
			button2 = msg;
			onClickListener2 = listener;
			return this;
		}
		
		public Builder setButton3(int msg, OnClickListener listener){
			return setButton3(mContext.getString(msg), listener);
		}
		
		public Builder setButton3(String msg, OnClickListener listener){
			button3 = msg;
			onClickListener3 = listener;
			return this;
		}
		
		/**
		 * Each call makes a new dialog sharing this builder; create() leaves showing to the
		 * caller, show() displays it at once.
		 */
		public FileManagerDialog create(){
			FileManagerDialog dialog = new FileManagerDialog(mContext, this);
			return dialog;
		}
		
		public FileManagerDialog show(){
			FileManagerDialog dialog = new FileManagerDialog(mContext, this);
			dialog.show();
			return dialog;
		}
	}
}
