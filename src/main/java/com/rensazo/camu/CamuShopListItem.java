package com.rensazo.camu;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * One filter pack of the shop: its texts, cover, colour, store product id and description pages.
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
	public int mColor;
	public String mProduct;
	public Object mExtra;
	public String mKey;

	public ArrayList<CamuShopListDescriptionItem> mPages = new ArrayList<CamuShopListDescriptionItem>();

	/**
	 * Set from CamuLib's purchase state by CamuShopView.
	 */
	public boolean mIsBought;

	/**
	 * Price from the store, null while unknown.
	 */
	public String mPrice;

	public CamuShopListItem(String title, String shortDescription, String longDescription, Drawable background,
			int color, String productId, Object extra, String key) {
		mTitle1 = title;
		mTitle2 = shortDescription;
		mDescription = longDescription;
		mBackground = background;
		mColor = color;
		mProduct = productId;
		mExtra = extra;
		mKey = key;
	}

	public void addDescriptionPage(CamuShopListDescriptionItem page) {
		mPages.add(page);
	}
}
