package com.rensazo.camu;

import android.content.Context;

/**
 * In-app store behind one process-wide instance: the Amazon adapter when the app came from the
 * Amazon store, otherwise DummyStore (no store).
 */
public abstract class PurchaseManager {

	/**
	 * Store details of one product; error is 0 when the store knows the product.
	 */
	public static class ProductResponse {
		public String price;
		public String title;
		public String productId;
		public String description;
		public int error;
	}

	private static PurchaseManager mInstance = null;

	/**
	 * Created on first call, from CamuApp.mAppStore, so CamuApp must have chosen the store by
	 * then.
	 */
	public static synchronized PurchaseManager getInstance() {
		if (mInstance == null) {
			if (CamuApp.mAppStore == CamuApp.AMAZON_STORE) {
				mInstance = new AmazonIAPAdapter();
			} else {
				mInstance = new DummyStore();
			}
		}
		return mInstance;
	}

	public abstract void bind();

	public abstract void unbind();

	/**
	 * One response per product, in the same order, or null when no store answered. May block:
	 * never call it on the UI thread.
	 */
	public abstract ProductResponse[] requestProductDetails(Context ctx, String[] products);

	public abstract void buy(Context ctx, String product);

	public abstract void consume(Context ctx, String product);

	public abstract void restorePurchases(Context ctx, boolean fromBackground);
}
