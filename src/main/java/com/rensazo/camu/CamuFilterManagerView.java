package com.rensazo.camu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This class handles the "filter manager". It allows to display a list of filters and
 * to select used filters. It will command CamuLib for updating corresponding properties.
 *
 */
public class CamuFilterManagerView extends LinearLayout 
{
	/** listener interface for communicating with containing view */ 
	public static interface Listener
	{
		/** called when user presses ok button to close manager */
		public void onOkClicked();
	}
	
	/** internal subclass used to build the UI for this class in list mode */
	static public class CamuFilterManagerAdapter extends ArrayAdapter<CamuFilterManagerListItem>
	{
		/** the backing data set */
		private ArrayList<CamuFilterManagerListItem> mData;
		/** copy of original data set used to return back to its original state when filtering is over */
		private ArrayList<CamuFilterManagerListItem> mOriginalData;
		/** bitmap used when item is unselected */
		private Bitmap mUnselectedBmp;
		/** bitmap used when item is selected */
		private Bitmap mSelectedBmp;
		/** layout inflater used to create rows */
		private LayoutInflater mInflater; 
		
		/** ctor */
		public CamuFilterManagerAdapter(Context context, ArrayList<CamuFilterManagerListItem> data) 
		{
			super(context, R.layout.filtermanager_row, data);
			
			// The adapter shares this list object with ArrayAdapter, so clearing and adding here
			// changes what the ArrayAdapter shows.
			mData = data;
			
	        mUnselectedBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.checkbox);
	        mSelectedBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.checkbox_checked);
	        
	        mInflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		}
		
        public void setFilter(String txt)
        {
        	Locale loc = Locale.getDefault();
        	
    		// Empty or null text restores the full list saved when filtering started; if no filter
    		// was active nothing changes besides a refresh.
    		if(txt == null || txt.length() == 0)
    		{
    			if(mOriginalData != null)
    			{
        			mData.clear();
        			mData.addAll(mOriginalData);
        			
        			mOriginalData = null;
    			}
    		}
    		else
    		{
    			// The full list is saved only on the first non-empty filter, so narrowing the text
    			// always searches the whole list and not the last result.
    			if(mOriginalData == null)
    			{
    				mOriginalData = new ArrayList<CamuFilterManagerListItem>();
    				mOriginalData.addAll(mData);
    			}
    			
    			txt = txt.toLowerCase(loc);
    			mData.clear();
    			
    			for(CamuFilterManagerListItem item : mOriginalData)
    			{
    				// Matching ignores case using the default locale for both sides; null-named
    				// items never match.
    				if(item.mText != null && item.mText.toLowerCase(loc).contains(txt))
    					this.mData.add(item);
    			}
    		}
    		
        	notifyDataSetChanged();
        }
        
        public void setAllSelected(boolean set)
        {
        	// Changes only items shown by the current filter; hidden items keep their state.
        	for(CamuFilterManagerListItem item : mData)
        		item.mIsSelected = set;
        	
        	notifyDataSetChanged();
        }
        
        /**
         * Holds view for item in list
         *
         */
		static class ViewHolder {
            TextView mText;
            SquareImageButton mSelectBtn;
            boolean mIsDiv;
        }
        
        /** {@inheritDoc} */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	View row = convertView;
            ViewHolder holder = null;
            CamuFilterManagerListItem item = mData.get(position);
            
            if (row != null)
            {
                holder = (ViewHolder)row.getTag();
                // Divider and normal rows use different layouts, so a recycled row of the other
                // kind is inflated again instead of reused.
                if (holder.mIsDiv != item.mIsDivider)
                {
                    holder = null;
                }
            }
            if (holder == null)
            {
                holder = new ViewHolder();
                if (item.mIsDivider)
                {
                    row = mInflater.inflate(R.layout.filtermanager_row_div, parent, false);
                }
                else
                {
                	row = mInflater.inflate(R.layout.filtermanager_row, parent, false);
                }
                
                holder.mText = (TextView)row.findViewById(R.id.fm_title);
                holder.mSelectBtn = (SquareImageButton)row.findViewById(R.id.fm_selectBtn);
                holder.mIsDiv = item.mIsDivider;
                row.setTag(holder);
            }
            
            holder.mText.setText(item.mText);
            
            // Divider rows have no select button, so the lookup returns null for them.
            if(holder.mSelectBtn != null)
            {
            	if(item.mIsSelected)
            		holder.mSelectBtn.setImageBitmap(mSelectedBmp);
            	else
            		holder.mSelectBtn.setImageBitmap(mUnselectedBmp);
            }
            
            if(holder.mIsDiv)
            	holder.mText.setBackgroundColor(item.mColor);
            
        	return row;
        }
        
        public void updateData(ArrayList<CamuFilterManagerListItem> data)
        {
        	mData.clear();
        	mData.addAll(data);
        	notifyDataSetChanged();
        }
	};
	
	/** internal class used to represent items in list view */
	static public class CamuFilterManagerListItem
	{
		/** ctor */
		public CamuFilterManagerListItem(String text, boolean isDivider)
		{
			mText = text;
			mIsDivider = isDivider;
		}
		
		/** true if selected */
		public boolean mIsSelected;
		/** color of the line used for a given group */
		public int mColor;
		/** true if this is a group divider */
		public boolean mIsDivider;
		/** name of the element */
		public String mText;
		/** name of group the element belongs to */
		public String mGroup;
		/** Index of the filter */
		public int mFilterIndex;
	}
	
	/** The view used to display filters */
	private ListView mListView;
	/** data set used to keep filters information */
	private CamuFilterManagerAdapter mListAdapter;
	/** true if view is currently hiding */
	private boolean mHiding;
	/** list of currently selected items */
	private ArrayList<CamuFilterManagerListItem> mSelectedItems = new ArrayList<CamuFilterManagerView.CamuFilterManagerListItem>();
	/** the listener */
	private Listener mListener;
	
	/** Class ctor. Dynamic instantiation */
	public CamuFilterManagerView(Context context)
	{
		super(context);
		initComponent(context);
	}
	
	/** Class ctor. Inflation */
    public CamuFilterManagerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
		initComponent(context);
    }
	
    /** Sets a listener instance that will be notified of class events */
    public void setListener(Listener listener)
    {
    	mListener = listener;
    }
    
    /** Common initialization for all ctors */
	protected void initComponent(Context context)
	{
		LayoutInflater.from(context).inflate(R.layout.filtermanager_view, this, true);

		mListView = (ListView)findViewById(R.id.fm_listView);
		mListAdapter = new CamuFilterManagerAdapter(context, new ArrayList<CamuFilterManagerListItem>());
		mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
            	itemClicked(position);
            }
        });
        
        SquareImageButton btn = (SquareImageButton)findViewById(R.id.fm_okBtn);
        btn.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				mListener.onOkClicked();
			}
        });
	}
	
	/** 
	 * Visually unselects all items but specified exception
	 * @param except the item not to deselect, or null if all must be deselected 
	 */
	public void unselectAll(CamuFilterManagerListItem except)
	{
		for(CamuFilterManagerListItem selItem : mSelectedItems)
		{
			if(selItem != except)
				selItem.mIsSelected = false;
		}
		
		mSelectedItems.clear();

		mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Called when an item is clicked. This would toggle selection state for an item and also
	 * declare filter as active on pipeline if associated item selection state is now 'On'.
	 * @param idx the index of the selected item
	 */
	private void itemClicked(int idx) 
	{
		CamuFilterManagerListItem clickedItem = mListAdapter.getItem(idx);
		if(clickedItem != null)
		{
			if(clickedItem.mIsDivider)
			{
				// item is a divider. toggle all items that belong to that group
				for(int i = 0; i < mListAdapter.getCount(); ++i)
				{
					CamuFilterManagerListItem item = mListAdapter.getItem(i);
					// A divider's text is its group name, and only members of that group whose
					// name matches are toggled. Each one is inverted, not set to one shared value.
					if(!item.mIsDivider && item.mGroup.equals(clickedItem.mText))
					{
						item.mIsSelected = !item.mIsSelected;
						CamuLib.setFilterActive2(item.mFilterIndex, item.mIsSelected);
					}
				}
				
				mListAdapter.notifyDataSetChanged();
			}
			else
			{
				// item is not a divider. toggle item selection and apply filter of item
				clickedItem.mIsSelected = !clickedItem.mIsSelected;
				
				mListAdapter.notifyDataSetChanged();
				
				CamuLib.setFilterActive2(clickedItem.mFilterIndex, clickedItem.mIsSelected);
			}
		}
	}

	/**
	 * Shows or hides the filter manager.
	 * @param doshow true if manager must be displayed and false otherwise
	 * @param anim true if an animation should be used before hiding or showing manager
	 */
	public void show(boolean doshow, boolean anim)
	{
		// Only acts when the request changes state: show while not visible, or hide while visible.
		// A hide animation already running counts as not visible, so showing during it is allowed.
		if((!doshow || !isVisible()) && (doshow || isVisible()))
		{
			Animation a;
			LinearLayout contentLayout = (LinearLayout)findViewById(R.id.fm_content);
			
			// Cleared first so a new show or an instant hide overrides a hide animation still
			// running.
			mHiding = false;
			
			if(doshow)
			{
	            populateList(); // rebuild the list from the current filter state
	            
				clearAnimation();
				contentLayout.clearAnimation();

				if(anim)
				{
					a = AnimationUtils.loadAnimation(getContext(), R.anim.filtermanager_show);
					contentLayout.startAnimation(a);
					
					a = AnimationUtils.loadAnimation(getContext(), R.anim.gen_fade_in);
					startAnimation(a);
				}
				
				setVisibility(VISIBLE);

				// clear selection
				unselectAll(null);
			}
			else
			{
				clearAnimation();
				contentLayout.clearAnimation();

				if(anim)
				{
					// Makes isVisible report false at once, even though the view stays visible
					// until the animation ends.
					mHiding = true;
					
					Animation hanim = AnimationUtils.loadAnimation(getContext(), R.anim.filtermanager_hide);
					hanim.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationEnd(Animation animation) 
						{
							mHiding = false;
							setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) 
						{
						}

						@Override
						public void onAnimationStart(Animation animation) 
						{
						}
					});
					
					contentLayout.startAnimation(hanim);
					
					a = AnimationUtils.loadAnimation(getContext(), R.anim.gen_fade_out);
					startAnimation(a);
				}
				else
				{
					setVisibility(GONE);
				}
			}
		}
	}
	
	/** recreates list data set: one entry per filter, grouped by category with a divider per group */
	void populateList()
	{
		// The adapter is cleared before filters are read; any text filter left in the adapter's
		// original list is not rebuilt here.
		mListAdapter.clear();
		mSelectedItems.clear();
		
		// populate list
		CamuLib.FilterListItem[] filters = CamuLib.getActiveFilterList();
		// An empty start value means the first purchased filter always adds a divider, unless its
		// group name is empty too.
		String curGroup = "";
		
		for(CamuLib.FilterListItem filter : filters)
		{
			// The "None" filter and unpurchased filters are never listed.
			if(filter != null && filter.isPurchased() && !filter.mName.equals("None"))
			{
				// add divider
				if(!curGroup.equals(filter.mGroup))
				{
					CamuFilterManagerListItem item = new CamuFilterManagerListItem(filter.mGroup, true);
					
					// swap red and blue channels and force full alpha
					int b = (filter.mColor & 0xff);
					int g = (filter.mColor & 0xff00)>>8;
					int r = (filter.mColor & 0xff0000)>>16;
					item.mColor = 0xff000000 | r | g << 8 | b << 16;
					
					// The divider gets the previous group, not its own; the click code matches on
					// the divider's text instead.
					item.mGroup = curGroup;
					
					mListAdapter.add(item);
					curGroup = filter.mGroup;
				}
				
				CamuFilterManagerListItem item = new CamuFilterManagerListItem(filter.mName, false);
				item.mIsSelected = filter.isActive();
				item.mGroup = curGroup;
				item.mFilterIndex = filter.mIndex;
				mListAdapter.add(item);
			}
		}
		
		mListAdapter.notifyDataSetChanged();
	}
	
	/** 
	 * Tells whether the filter manager is visible or not
	 * @return true if view is visible and false otherwise
	 */
	public boolean isVisible()
	{
		// A view in the middle of a hide animation counts as hidden.
		return getVisibility() == VISIBLE && !mHiding;
	}
}
