/*
 * Adapts the Amazon in-app purchasing service to the PurchaseManager interface. Requests go out
 * through PurchasingService, and results come back on the PurchasingListener callbacks that bind()
 * registers, so bind() has to run before any request whose answer should reach this object.
 * Product lookup is made synchronous: requestProductDetails starts the query on a new thread and
 * blocks on a latch that onProductDataResponse counts down after filling mProductResponse. New,
 * already-owned and restored receipts all go through handleReceipt, which marks the SKU purchased
 * in CamuLib and reports fulfillment.
 */
package com.rensazo.camu;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class AmazonIAPAdapter extends PurchaseManager implements PurchasingListener
{
	private static final String TAG = "AmazonIAPAdapter";
	/**
	 * Made fresh for each requestProductDetails call and cleared after the wait;
	 * onProductDataResponse counts it down to wake the waiting caller.
	 */
	private CountDownLatch mDoneSignal;

	/**
	 * Filled by onProductDataResponse in the order of mProducts, or set to null on failure; read
	 * by requestProductDetails once the latch opens.
	 */
	private PurchaseManager.ProductResponse[] mProductResponse;
	/**
	 * SKUs of the pending request, kept so the callback can lay out results in the caller's order.
	 */
	private String[] mProducts;

	/**
	 * Blocks the calling thread until onProductDataResponse counts down the latch. Returns one
	 * entry per requested SKU in the same order, or null if the request failed or the wait was
	 * interrupted.
	 */
	@Override
	public ProductResponse[] requestProductDetails(Context ctx, String[] products)
	{
		PurchaseManager.ProductResponse[] responses = null;
		// Duplicate SKUs collapse in the set sent to the service, but mProducts keeps them, so the
		// result still has one entry per input item.
		Set<String> productSkus = new HashSet<String>();
		for (String mySku : products) {
			productSkus.add(mySku);
		}
		
		// The latch and mProducts are set before the query thread starts, so the callback finds
		// them in place.
		mDoneSignal = new CountDownLatch(1);
		mProducts = products;

		new Thread(new Runnable() {
			public void run() {
				PurchasingService.getProductData(productSkus);
			}
		}).start();
		try {
			mDoneSignal.await();
		} catch (InterruptedException e) {
			return responses;
		}
		// Cleared so the next request starts with its own latch.
		mDoneSignal = null;
		responses = mProductResponse;
		return responses;
	}


	@Override
	public void bind()
	{
		Log.d(TAG, "bind()");
		PurchasingService.registerListener(CamuApp.getAppContext(), this);
	}


	@Override
	public void unbind()
	{
	}


	@Override
	public void buy(Context ctx, String product)
	{
		PurchasingService.purchase(product);
	}


	@Override
	public void consume(Context ctx, String product)
	{
	}


	/**
	 * User data is only logged when it arrives; the receipts from the purchase updates come back
	 * asynchronously in onPurchaseUpdatesResponse.
	 */
	@Override
	public void restorePurchases(Context ctx, boolean fromBackground)
	{
		Log.d(TAG, "restorePurchases: call getUserData");
		PurchasingService.getUserData();
		Log.d(TAG, "restorePurchases: getPurchaseUpdates");
		PurchasingService.getPurchaseUpdates(true);
	}


	@Override
	public void onProductDataResponse(final ProductDataResponse response)
	{
		final ProductDataResponse.RequestStatus status = response.getRequestStatus();
		Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");
		switch (status) 
		{
			case SUCCESSFUL:
				final Map<String, Product> productData = response.getProductData();
				Log.d(TAG, "onProductDataResponse: productData " + productData);
				// Example: for products {a, b} where only b is known, the array is [empty
				// response, filled response for b]; an unknown SKU keeps a default ProductResponse
				// with no fields set here.
				mProductResponse = new PurchaseManager.ProductResponse[mProducts.length];
				int i = 0;
				for (String product : mProducts) 
				{
					Product prod = productData.get(product);
					mProductResponse[i] = new PurchaseManager.ProductResponse();
					if (prod != null) 
					{
						mProductResponse[i].price = prod.getPrice();
						mProductResponse[i].title = prod.getTitle();
						mProductResponse[i].productId = prod.getSku();
						mProductResponse[i].error = 0;
						mProductResponse[i].description = prod.getDescription();
					}
					i++;
				}
				break;
				
			case FAILED:
			case NOT_SUPPORTED:
				Log.d(TAG, "onProductDataResponse: failed");
				mProductResponse = null;
				break;
		}
		// Runs for every status, so the caller waiting in requestProductDetails is released on
		// failure too.
		mDoneSignal.countDown();
	}


	/**
	 * On a successful (both SUCCESSFUL and ALREADY_PURCHASED, but NOT INVALID_SKU)
	 * item purchase, the receipt is handled and the item marked as purchased.
	 */
	@Override
	public void onPurchaseResponse(final PurchaseResponse response)
	{
		final String requestId = response.getRequestId().toString();
		final String userId = response.getUserData().getUserId();
		final PurchaseResponse.RequestStatus purchaseRequestStatus = response.getRequestStatus();
		Log.d(TAG, "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + purchaseRequestStatus + ")");
		switch (purchaseRequestStatus) 
		{
			case SUCCESSFUL:
				Receipt receipt = response.getReceipt();
				Log.d(TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON());
				// Both SUCCESSFUL and ALREADY_PURCHASED receipts are applied, so buying an item
				// that is already owned still marks it purchased locally.
				handleReceipt(receipt);
				break;
			case ALREADY_PURCHASED:
				receipt = response.getReceipt();
				Log.d(TAG, "onPurchaseResponse: already purchased");
				handleReceipt(receipt);
				break;
			case INVALID_SKU:
				Log.d(TAG, "onPurchaseResponse: invalid SKU!");
				break;
			case FAILED:
			case NOT_SUPPORTED:
				Log.d(TAG, "onPurchaseResponse: failed");
				break;
		}
	}


	/**
	 * Handles restore results page by page: each page's receipts are applied, and hasMore triggers
	 * a request for the next page, which arrives in a later call here.
	 */
	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response)
	{
		PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
		Log.d(TAG, "onPurchaseUpdatesResponse: status " + status);
		switch (status) 
		{
			case SUCCESSFUL:
				for (final Receipt receipt : response.getReceipts()) 
				{
					handleReceipt(receipt);
				}
				if (response.hasMore()) 
				{
					// false continues from where the last page ended, unlike the true passed by
					// restorePurchases, which asks from the start.
					PurchasingService.getPurchaseUpdates(false);
				}
				break;
				
			case FAILED:
			case NOT_SUPPORTED:
				Log.d(TAG, "onProductDataResponse: failed, should retry request");
				break;
		}
	}


	@Override
	public void onUserDataResponse(final UserDataResponse response)
	{
		Log.d(TAG, "onGetUserDataResponse: requestId (" + response.getRequestId() + ") userIdRequestStatus: " + response.getRequestStatus() + ")");
		final UserDataResponse.RequestStatus status = response.getRequestStatus();
		switch (status) 
		{
			case SUCCESSFUL:
				Log.d(TAG, "onUserDataResponse: get user id (" + response.getUserData().getUserId() + ", marketplace (" + response.getUserData().getMarketplace() + ") ");
				break;
				
			case FAILED:
			case NOT_SUPPORTED:
				Log.d(TAG, "onUserDataResponse failed, status code is " + status);
				break;
		}
	}
	
	
	/**
	 * Null and canceled receipts are skipped; otherwise the SKU is marked purchased before
	 * fulfillment is reported to the service.
	 */
	private void handleReceipt(Receipt receipt)
	{
		if (receipt != null)
		{
			Log.d(TAG, "handleReceipt: " + receipt.getSku());
			if (!receipt.isCanceled())
			{
				Log.d(TAG, "handleReceipt: ok");
				CamuLib.setItemPurchased(receipt.getSku(), true);
				PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
			}
		}
		else
			Log.d(TAG, "handleReceipt: no receipt");
	}
}
