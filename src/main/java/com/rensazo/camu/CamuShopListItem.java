package com.rensazo.camu;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * One filter pack of the shop: its texts, cover, store product id and description pages.
 */
public class CamuShopListItem {

	/**
	 * One description page: a filter name and its cover drawable.
	 */
	public static class CamuShopListDescriptionItem {
		public String mName;
		public int mDrawableId;

		public CamuShopListDescriptionItem(String name, int drawableResId) {
			mName = name;
			mDrawableId = drawableResId;
		}
	}

	public String mTitle1;
	public String mTitle2;
	public String mDescription;
	public Drawable mBackground;
	public String mProduct;

	public ArrayList<CamuShopListDescriptionItem> mPages = new ArrayList<CamuShopListDescriptionItem>();

	/**
	 * Set from CamuLib's purchase state by CamuShopView.
	 */
	public boolean mIsBought;

	/**
	 * Price from the store, null while unknown.
	 */
	public String mPrice;

	/**
	 * color, extra and key are given by CamuShopView but nothing reads them.
	 */
	public CamuShopListItem(String title, String shortDescription, String longDescription, Drawable background,
			int color, String productId, Object extra, String key) {
		mTitle1 = title;
		mTitle2 = shortDescription;
		mDescription = longDescription;
		mBackground = background;
		mProduct = productId;
	}

	public void addDescriptionPage(CamuShopListDescriptionItem page) {
		mPages.add(page);
	}
}
