package com.rensazo.camu;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rensazo.camu.CamuShopListItem.CamuShopListDescriptionItem;

/**
 * Shop screen: hosts a CamuShopView and answers its row buttons (view pack pages, unlock, try
 * free).
 */
public class CamuShopActivity extends ActionBarActivity implements CamuShopView.CamuShopListener {

	private CamuShopView mShopView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mShopView = new CamuShopView(this);
		setContentView(mShopView);

		getSupportActionBar().setTitle(R.string.shopact_title);

		mShopView.setListener(this);
		// The project has no ad service.
		mShopView.setCanShowAds(false);
		mShopView.refreshProductDetails();
	}

	/**
	 * A purchase made meanwhile (store screen, restore) shows when the user comes back.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mShopView.refreshBoughtState();
	}

	/**
	 * Shows the pack's long description and, for each description page, its image and name.
	 */
	@Override
	public void itemViewClicked(CamuShopListItem item) {
		int pad = (int) CamuUIHelpers.dipToPixels(this, 16);

		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setPadding(pad, pad, pad, pad);

		TextView description = new TextView(this);
		description.setText(item.mDescription);
		list.addView(description);

		for (CamuShopListDescriptionItem page : item.mPages) {
			ImageView image = new ImageView(this);
			image.setImageResource(page.mDrawableId);
			image.setAdjustViewBounds(true);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.topMargin = pad;
			list.addView(image, lp);

			TextView name = new TextView(this);
			name.setText(page.mName);
			list.addView(name);
		}

		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);

		CamuUIHelpers.getAlertDialogBuilder(this)
				.setTitle(item.mTitle1)
				.setView(scroll)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	@Override
	public void itemUnlockClicked(CamuShopListItem item) {
		// CamuShopView also calls this for packs already bought.
		if (!item.mIsBought) {
			PurchaseManager.getInstance().buy(this, item.mProduct);
		}
	}

	/**
	 * There is no ad service, so the free trial cannot be offered.
	 */
	@Override
	public void itemWatchAdsClicked(CamuShopListItem item) {
		CamuUIHelpers.showError(this, getResources().getString(R.string.shopact_no_ads));
	}

	@Override
	public void productDetailsUpdated() {
	}

	@Override
	public void itemClicked(CamuShopListItem item) {
		itemViewClicked(item);
	}
}
