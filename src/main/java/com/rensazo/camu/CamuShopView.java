/*
 * Shows a shop screen that lists five purchasable filter packs in a ListView. Each pack carries
 * description pages, a bought flag and a price. Row buttons are tagged with their item. The two
 * click listeners read that tag and forward to the CamuShopListener given through setListener,
 * with the 4pack's view button routed to the watch-ads callback instead. The nested adapter holds
 * the same list object as mPacks, so refreshBoughtState and refreshProductDetails change items in
 * place and then call notifyDataSetChanged to redraw the rows. Every scroll callback recomputes a
 * parallax offset for each visible row's image container.
 */
package com.rensazo.camu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rensazo.camu.CamuShopListItem.CamuShopListDescriptionItem;

import java.util.ArrayList;
import java.util.List;

public class CamuShopView extends FrameLayout {

	public interface CamuShopListener {
		public void itemViewClicked(CamuShopListItem item);
		public void itemUnlockClicked(CamuShopListItem item);
		public void itemWatchAdsClicked( CamuShopListItem item );
		public void productDetailsUpdated();
		public void itemClicked(CamuShopListItem item);
	};

	/**
	 * Reusable buffer for getLocationInWindow, so scroll callbacks fill this array instead of
	 * allocating a new one each time.
	 */
	private int[] mTmpLoc = new int[2];

	private ListView mListView;
	private ArrayList<CamuShopListItem> mPacks;
	private CamuShopListViewAdapter mListAdapter;
	private CamuShopListener mListener;

	private OnClickListener mViewClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is set in getView on every bind, so it names the item currently shown in
			// that row; a null tag or null listener makes the click a no-op.
			CamuShopListItem item = (CamuShopListItem) v.getTag();
            if ( mListener != null && item != null ) {
                // The 4pack's view button means watch ads, but only while the pack is unbought;
                // once bought, clicking it does nothing. Every other pack reports a plain view
                // click.
                if (item.mProduct.equals("com.rensazo.iap.4pack")) {
                    if (!item.mIsBought) {
                        mListener.itemWatchAdsClicked(item);
                    }
                } else {
                    mListener.itemViewClicked(item);
                }
            }
		}		
	};	
	
	private OnClickListener mUnlockClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// This fires for bought items too; the listener decides what unlocking an already
			// bought pack means.
			CamuShopListItem item = (CamuShopListItem) v.getTag();
			if ( mListener != null && item != null )
				mListener.itemUnlockClicked(item);
		}		
	};

	public CamuShopView(Context context) {
		super(context, null);
		initComponent(context);
	}

	public CamuShopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponent(context);
	}

	protected void initComponent(Context ctx) {
		// Inflating must come before findViewById; the packs are built before the adapter because
		// the adapter keeps this same list and later changes to mPacks show through it.
		LayoutInflater.from(ctx)
				.inflate(R.layout.shop_view, this, true);

		mPacks = createFilterPacks();

		mListView = (ListView) findViewById(R.id.shop_listView);
		mListAdapter = new CamuShopListViewAdapter(ctx, mPacks,	mViewClickListener, mUnlockClickListener);

		mListView.setAdapter(mListAdapter);
		mListAdapter.notifyDataSetChanged();
		
		// Only onScroll is used; the parallax is redone each time the list reports a scroll.
		mListView.setOnScrollListener( new AbsListView.OnScrollListener() {
			@Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
            {
         	   updateScrollPos();
            }
		} );
	}
	
	/**
	 * For each visible row, the image container's vertical window position is mapped to a scroll
	 * fraction. Example: list height 1000, container 300 high at window y 650, image 500 high.
	 * Then (650 - 150) / 1000 = 0.5, cloc = 0.3 + 0.5 * 0.5 = 0.55, and the scroll is 0.55 * (500
	 * - 300) = 110 px.
	 */
	private void updateScrollPos() {
		float listViewHeight = mListView.getHeight();
		for ( int i = 0; i < mListView.getChildCount(); i++ ) {
			// This requires every visible child to contain a ScrollView with this id that has at
			// least one child; otherwise the cast or getChildAt(0) fails.
			ScrollView sv = (ScrollView) mListView.getChildAt(i).findViewById(R.id.slr_imageContainer);
			float itemHeight = sv.getHeight();			
			sv.getLocationInWindow(mTmpLoc);
			float imageHeight = sv.getChildAt(0).getHeight();
			// mTmpLoc[1] is in window coordinates, not list coordinates, so the list's own offset
			// in the window shifts every row's fraction by the same amount.
			float cloc = (mTmpLoc[1] - itemHeight * 0.5f) / listViewHeight;
			cloc = 0.3f + 0.5f * cloc;
			float scrollPos =  cloc * (imageHeight - itemHeight);  
			sv.scrollTo( 0, (int)scrollPos );
		}
	}
	
	public void setListener( CamuShopListener listener ) {
		mListener = listener;
	}

	public List<CamuShopListItem> getFilterPacks() {
		return mPacks;
	}

	/**
	 * The order of the list matters: refreshProductDetails asks for prices in this order and
	 * stores response[i] into item i.
	 */
	private ArrayList<CamuShopListItem> createFilterPacks() {
		
		ArrayList<CamuShopListItem> items = new ArrayList<CamuShopListItem>();
		
		// fourpack
		CamuShopListItem item = new CamuShopListItem(
                getResources().getString(R.string.shop_fourpack_title), 
				getResources().getString(R.string.shop_fourpack_short_description),
				getResources().getString(R.string.shop_fourpack_long_description),
				getResources().getDrawable(R.drawable.cover_4pack),
				0xffffae18,
				"com.rensazo.iap.4pack", null, "4pack");
		item.addDescriptionPage( new CamuShopListDescriptionItem("4PACK", R.drawable.cover_omen) );
		// The bought state is read once here; refreshBoughtState reads it again later from
		// CamuLib.
		item.mIsBought = CamuLib.isItemPurchased(item.mProduct);
		items.add(item);

		// prismatic
		item = new CamuShopListItem(
                getResources().getString(R.string.shop_prismatic_title), 
				getResources().getString(R.string.shop_prismatic_short_description),
				getResources().getString(R.string.shop_prismatic_long_description),
				getResources().getDrawable(R.drawable.cover_candy),
				0xff0fa1d3,
				"com.rensazo.iap.prismatic", null, "prismatic");
		item.addDescriptionPage( new CamuShopListDescriptionItem("CANDY", R.drawable.cover_candy) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("FUSIO", R.drawable.cover_fusio) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("PEARL", R.drawable.cover_pearl) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("PLUM", R.drawable.cover_plum) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("DINKY", R.drawable.cover_dinky) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("PEACH", R.drawable.cover_peach) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("RGB", R.drawable.cover_rgb) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("TOON", R.drawable.cover_toon) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("RIZE", R.drawable.cover_rize) );
		item.mIsBought = CamuLib.isItemPurchased(item.mProduct);
		items.add(item);
		
		// fresh classics
		item = new CamuShopListItem(
                getResources().getString(R.string.shop_fresh_classics_title),
				getResources().getString(R.string.shop_fresh_classics_short_description),
				getResources().getString(R.string.shop_fresh_classics_long_description),
				getResources().getDrawable(R.drawable.cover_flash),
				0xff4a41ef,
				"com.rensazo.iap.freshclassics", null, "freshclassics");
		item.addDescriptionPage( new CamuShopListDescriptionItem("FLASH", R.drawable.cover_flash) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("66TH", R.drawable.cover_66th) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("CACAO", R.drawable.cover_cacao) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("MINTS", R.drawable.cover_mints) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("OMEN", R.drawable.cover_omen) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("RAION", R.drawable.cover_raion) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("21ST", R.drawable.cover_21st) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("84TH", R.drawable.cover_84th) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("MISTY", R.drawable.cover_misty) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("BERRY", R.drawable.cover_berry) );
		item.mIsBought = CamuLib.isItemPurchased(item.mProduct);
		items.add(item);
		
		// velvet
		item = new CamuShopListItem( 
                getResources().getString(R.string.shop_velvet_title), 
				getResources().getString(R.string.shop_velvet_short_description),
				getResources().getString(R.string.shop_velvet_long_description),
				getResources().getDrawable(R.drawable.cover_elixir),
				0xff5cd994,
				"com.rensazo.iap.velvet", null, "velvet");
		item.addDescriptionPage( new CamuShopListDescriptionItem("ELIXIR", R.drawable.cover_elixir) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("FAB", R.drawable.cover_fab) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("LEAF", R.drawable.cover_leaf) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("OHMY", R.drawable.cover_ohmy) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("FELIX", R.drawable.cover_felix) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("MILK", R.drawable.cover_milk) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("PEAR", R.drawable.cover_pear) );
		item.mIsBought = CamuLib.isItemPurchased(item.mProduct);
		items.add(item);
		
		// film
		item = new CamuShopListItem( 
                getResources().getString(R.string.shop_film_title),
				getResources().getString(R.string.shop_film_short_description),
				getResources().getString(R.string.shop_film_long_description),
				getResources().getDrawable(R.drawable.cover_max),
				0xff333333,
				"com.rensazo.iap.film", null, "film");
		item.addDescriptionPage( new CamuShopListDescriptionItem("MAX", R.drawable.cover_max) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("WELL", R.drawable.cover_well) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("BREW", R.drawable.cover_brew) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("REAL", R.drawable.cover_real) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("FRANK", R.drawable.cover_frank) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("DUSK", R.drawable.cover_dusk) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("BOMBA", R.drawable.cover_bomba) );
		item.addDescriptionPage( new CamuShopListDescriptionItem("PICO", R.drawable.cover_pico) );
		item.mIsBought = CamuLib.isItemPurchased(item.mProduct);
		items.add(item);
		
		return items;
	}

	public void refreshBoughtState() {
		
		// When everything is purchased, each pack is marked bought without checking its own
		// product id; otherwise each id is checked one by one.
		if ( CamuLib.isEverythingPurchased() ) {
			for ( int i = 0; i < mPacks.size(); i++ ) {
				mPacks.get(i).mIsBought = true;
			}
		} else {
			for ( int i = 0; i < mPacks.size(); i++ ) {
				mPacks.get(i).mIsBought = CamuLib.isItemPurchased(mPacks.get(i).mProduct);
			}
		}
		
		// The adapter shares mPacks, so notifying it is enough to redraw the labels for the
		// updated flags.
		mListAdapter.notifyDataSetChanged();
	}
	
	public void refreshProductDetails()
	{
		// The product ids are copied on the UI thread into an array in mPacks order, which keeps
		// the background query's indices aligned with the list.
		final String[] products = new String[mPacks.size()];
		for ( int i = 0; i < mPacks.size(); i++ )
			products[i] = mPacks.get(i).mProduct;
		
		new AsyncTask<Object, Object, Object>() {
			protected Object doInBackground(Object... arg0) {
				
				// This request runs off the UI thread. The result goes through publishProgress so
				// that onProgressUpdate applies it on the UI thread; values[0] is the response
				// array itself.
				PurchaseManager.ProductResponse[] response = PurchaseManager.getInstance().requestProductDetails( CamuApp.getAppContext(), products );				
				publishProgress(new Object[]{ response });
				return null;
			}

			protected void onProgressUpdate(Object... values) {
				// A null response is treated as no store being available. It shows an error and
				// clears every price, so rows fall back to the plain unlock label.
				if ( mPacks != null ) {

					if (values[0] == null) {
                        String err;
						// AMAZON_STORE and GOOGLE_PLAY_STORE choose the specific message; any other
						// value uses the generic one.
						if( CamuApp.mAppStore == CamuApp.AMAZON_STORE) {
                            err = getResources().getString(R.string.shop_no_amazon_store);
                        } else if( CamuApp.mAppStore == CamuApp.GOOGLE_PLAY_STORE) {
                            err = getResources().getString(R.string.shop_no_google_store);
                        } else {
                            err = getResources().getString(R.string.shop_no_store);
                        }
						
						CamuUIHelpers.showError( getContext(), err );
						for( int i = 0; i < mPacks.size(); i++ ) {
							mPacks.get(i).mPrice = null;
						}
					} else {
						PurchaseManager.ProductResponse[] response = (PurchaseManager.ProductResponse[]) values[0];
						// This assumes the response holds at least mPacks.size() entries, in the
						// same order as the products array.
						for( int i = 0; i < mPacks.size(); i++ ) {
							mPacks.get(i).mPrice = response[i].price;
						}
					}
					// The adapter refresh and the listener call happen in both branches, after the
					// prices are set.
					mListAdapter.notifyDataSetChanged();
					if( mListener != null ) mListener.productDetailsUpdated();
				}
			}
		}.execute();		
	}

	/**
	 * Redraws the rows so the 4pack's view button switches between the loading label and the
	 * try-free label.
	 */
	public void setCanShowAds(boolean set) {
		mListAdapter.setCanShowAds(set);
		mListAdapter.notifyDataSetChanged();
	}

 	/**
 	 * Builds cover rows for the shop, styling the 4pack row apart from the others and choosing
 	 * unlock labels from the bought state and price.
 	 */
 	public static class CamuShopListViewAdapter extends
			ArrayAdapter<CamuShopListItem> {

		private LayoutInflater mInflater;

		private ArrayList<CamuShopListItem> mData;
		/**
		 * A value of 0 means unset; rows then keep the 3/4-of-width height given at inflation.
		 */
		private int mRowHeight;

		private OnClickListener mViewClickListener;
		private OnClickListener mUnlockClickListener;


        private boolean mCanShowAds;

		public CamuShopListViewAdapter(Context context, ArrayList<CamuShopListItem> data, OnClickListener viewClickListener, OnClickListener unlockClickListener ) { 
			super(context, R.layout.shop_cover_row, data);
			mData = data;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mViewClickListener = viewClickListener;
			mUnlockClickListener = unlockClickListener;
		}

        public void setCanShowAds(boolean set) {
            mCanShowAds = set;
        }
				
		public void setRowHeight( int rowHeight ) {
			mRowHeight = rowHeight;
		}
		
		class ViewHolder {
			ImageView mBackground;
			TextView mTitle1;
			TextView mTitle2;		
			Button mViewBtn;
			Button mUnlockBtn;
			LinearLayout mBtnBar;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row brings its ViewHolder in its tag; a new row is inflated once, and its
			// buttons get the shared click listeners.
			View row = convertView;
			ViewHolder holder = null;
			if ( row != null ) {
				holder = (ViewHolder) row.getTag();
			}
			if (row == null) {
				holder = new ViewHolder();
			
				row = mInflater.inflate(R.layout.shop_cover_row, parent, false);
				
				holder.mBackground = (ImageView) row.findViewById(R.id.scp_image);
				
				holder.mTitle1 = (TextView) row.findViewById(R.id.scp_title1);
				holder.mTitle2 = (TextView) row.findViewById(R.id.scp_title2);
				
				holder.mViewBtn = (Button) row.findViewById(R.id.scp_viewBtn);
				holder.mViewBtn.setOnClickListener(mViewClickListener);
				
				holder.mUnlockBtn = (Button) row.findViewById(R.id.scp_unlockBtn);
				holder.mUnlockBtn.setOnClickListener(mUnlockClickListener);
				
				holder.mBtnBar = (LinearLayout) row.findViewById(R.id.scp_btnBar); 
								
				// The row height is 3/4 of the parent's width, set only on first inflation; a
				// parent 1080 wide gives 810. A non-zero mRowHeight overrides it on every bind.
				row.getLayoutParams().height = parent.getWidth() * 3 / 4;
				
				row.setTag(holder);
			}
			// handy to be able to set row height...
			if ( mRowHeight != 0 )
				row.getLayoutParams().height = mRowHeight;
			
			Resources res = getContext().getResources();
			
			CamuShopListItem item = mData.get(position);
			
			holder.mBackground.setImageDrawable(item.mBackground);
						
			holder.mTitle1.setText(item.mTitle1);
			holder.mTitle2.setText(item.mTitle2);
			
			// Label priority: bought, then no known price (plain unlock), then unlock with the
			// price formatted into the string.
			if( item.mIsBought ) {
				holder.mUnlockBtn.setText( String.format(res.getString(R.string.shop_purchased)) );				
			} else if ( item.mPrice == null ) {
				holder.mUnlockBtn.setText( String.format(res.getString(R.string.shop_unlock)) );				
			} else {
				holder.mUnlockBtn.setText( String.format(res.getString(R.string.shop_unlock_for), item.mPrice ) );
			}
			
			// The 4pack row gets a red bar, bold white view text, and an ads-state label: empty
			// once bought, try-free when ads can show, loading otherwise.
			if( item.mProduct.equals("com.rensazo.iap.4pack") ) {
                if ( item.mIsBought ) {
                    holder.mViewBtn.setText("");
                } else if ( mCanShowAds ) {
                    holder.mViewBtn.setText(res.getString(R.string.shop_try_free));
                } else {
                    holder.mViewBtn.setText(res.getString(R.string.shop_loading));
                }
				holder.mBtnBar.setBackgroundColor( res.getColor(R.color.camu_red) );
				holder.mViewBtn.setTextColor(res.getColorStateList(R.drawable.whitebtn_color_selector));
				holder.mViewBtn.setTypeface(Typeface.DEFAULT_BOLD);
				holder.mUnlockBtn.setTextColor(res.getColorStateList(R.drawable.whitebtn_color_selector));
			} else {
                // Every style the 4pack branch sets is reset here, because a recycled row may
                // still carry the 4pack styling.
                holder.mBtnBar.setBackgroundColor(getContext().getResources().getColor(R.color.camu_white));
                holder.mViewBtn.setText(getContext().getResources().getString(R.string.shop_view));
                holder.mViewBtn.setTextColor(res.getColorStateList(R.drawable.blackbtn_color_selector));
                holder.mViewBtn.setTypeface(Typeface.DEFAULT);
                holder.mUnlockBtn.setTextColor(res.getColorStateList(R.drawable.redtextbtn_color_selector));
			}
			// Both buttons are retagged on every bind so that clicks on recycled rows report the
			// item now shown.
			holder.mViewBtn.setTag(item);
			holder.mUnlockBtn.setTag(item);
			
			return row;
		}
	}
}
