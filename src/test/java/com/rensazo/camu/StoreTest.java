/*
 * Robolectric tests cover the locked filters, the shop screen and the purchase store that
 * PurchaseManager hands out. Tests reach the shop by stepping the camera to CANDY, a filter not
 * bought, and tapping its store note or shutter, then inspect the shop's list rows and dialogs and
 * what CamuLib reports as purchased. The store is a static, PurchaseManager.mInstance: tests set a
 * RecordingStore into it reflectively, or clear it and rerun the application's onCreate so the
 * installer picks DummyStore or AmazonIAPAdapter, and tearDown clears it after each test. Amazon
 * purchase answers are built as PurchaseResponse objects and passed straight to the adapter's
 * listener.
 */
package com.rensazo.camu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.RequestId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The filter lock, the shop, and the store behind it (none, or Amazon's SDK). */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	/**
	 * SKU of the pack at shop row 1; the purchase tests use it both for the buy request they
	 * expect and for the response they fake.
	 */
	private static final String PRISMATIC = "com.rensazo.iap.prismatic";

	/** A store that only records what the shop asks it to buy. */
	static class RecordingStore extends DummyStore {
		/**
		 * Items in the order buy was called for them; unlockAsksTheStoreToBuyThatPack compares it
		 * with a one-element list.
		 */
		final List<String> mBought = new ArrayList<String>();

		@Override
		public void buy(Context ctx, String item) {
			// Recording only: no purchase completes, so isItemPurchased stays false for the item.
			mBought.add(item);
		}
	}

	@Before
	public void setUp() {
		CamuHost.install();
	}

	/** The store instance lives as long as the process; the next test starts a new one. */
	@After
	public void tearDown() {
		// Clearing it keeps a RecordingStore or AmazonIAPAdapter set by one test from reaching the
		// next.
		ReflectionHelpers.setStaticField(PurchaseManager.class, "mInstance", null);
	}

	@Test
	public void lockedFilterSendsShutterToShopAndSavesNothing() {
		CamuHost.start();
		// From the starting filter, three taps of next pass SEPIA and COOL and land on CANDY,
		// which is not purchased, so its store note is shown.
		nextFilter(3);
		assertEquals("CANDY", ShadowCamuLib.getCurrentFilterName());
		Activity camera = CamuHost.top();
		assertEquals(View.VISIBLE, camera.findViewById(R.id.cam_storeNote).getVisibility());
		// The wait gives the shutter's tag time to become SHUTTER_STATE_PHOTO_LOCKED before it is
		// read.
		CamuHost.waitFor(500);
		assertEquals(CamuCameraToolbarView.SHUTTER_STATE_PHOTO_LOCKED, camera.findViewById(R.id.ca_shutterButton).getTag());

		CamuHost.tap("ca_shutterButton");
		assertTrue(CamuHost.top() instanceof CamuShopActivity);
		// In the shop the first back closes the error dialog it shows with no store, and the
		// second returns to the camera, where a long tap must open the shop just as a tap did.
		CamuHost.back();
		CamuHost.back();
		assertTrue(CamuHost.top() instanceof CamuCameraActivity);
		CamuHost.longTap("ca_shutterButton");
		assertTrue(CamuHost.top() instanceof CamuShopActivity);

		// Neither shutter gesture took a photo: the engine's UI mode is still normal and
		// PhotosTest.count finds nothing.
		assertEquals(CamuLib.CAMERAUIMODE_NORMAL, ShadowCamuLib.getUiState());
		assertEquals(0, PhotosTest.count());
	}

	@Test
	public void shopWithoutStoreShowsErrorAndNoPrice() {
		Activity shop = openShop();
		assertEquals(shop.getString(R.string.shop_no_store), errorShown());

		// Five packs are listed; row 1 is the prismatic pack, whose unlock button shows
		// shop_unlock because no store can give a price.
		ListView list = (ListView) shop.findViewById(R.id.shop_listView);
		assertEquals(5, list.getAdapter().getCount());
		View row = list.getChildAt(1);
		assertEquals(shop.getString(R.string.shop_prismatic_title), text(row, R.id.scp_title1));
		assertNotNull(((ImageView) row.findViewById(R.id.scp_image)).getDrawable());
		assertEquals(shop.getString(R.string.shop_unlock), text(row, R.id.scp_unlockBtn));
	}

	@Test
	public void viewShowsPackPagesAndTryFreeOnlyShowsError() {
		Activity shop = openShop();
		// Back closes the no-store error dialog so the row buttons can be clicked.
		CamuHost.back();
		pack(shop, 1, R.id.scp_viewBtn).performClick();
		CamuHost.follow();
		// View opens a dialog of the pack's pages; collectTexts walks its whole decor view, so the
		// long description and the filter names CANDY, TOON and RIZE are found wherever they sit.
		AlertDialog pages = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(pages.isShowing());
		List<String> texts = new ArrayList<String>();
		collectTexts(pages.getWindow().getDecorView(), texts);
		assertTrue(texts.contains(shop.getString(R.string.shop_prismatic_long_description)));
		assertTrue(texts.containsAll(Arrays.asList("CANDY", "TOON", "RIZE")));
		CamuHost.back();

		// Row 0's button gives only the shopact_no_ads error, and its 4pack item stays
		// unpurchased.
		pack(shop, 0, R.id.scp_viewBtn).performClick();
		CamuHost.follow();
		assertEquals(shop.getString(R.string.shopact_no_ads), errorShown());
		assertFalse(CamuLib.isItemPurchased("com.rensazo.iap.4pack"));
	}

	@Test
	public void unlockAsksTheStoreToBuyThatPack() {
		RecordingStore store = new RecordingStore();
		// Set before the shop opens, so the shop's unlock button reaches this recording store.
		ReflectionHelpers.setStaticField(PurchaseManager.class, "mInstance", store);
		Activity shop = openShop();
		CamuHost.back();
		pack(shop, 1, R.id.scp_unlockBtn).performClick();
		CamuHost.follow();
		assertEquals(Arrays.asList(PRISMATIC), store.mBought);
		assertFalse(CamuLib.isItemPurchased(PRISMATIC));
	}

	@Test
	public void filterManagerTogglingChangesWhichFiltersNextReaches() {
		CamuHost.start();
		CamuHost.tap("cam_filtersButton");
		ListView list = (ListView) CamuHost.top().findViewById(R.id.fm_listView);
		// Purchased filters only, under their group's divider.
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only children currently laid out are read, which here is every row.
			rows.add(text(list.getChildAt(i), R.id.fm_title));
		}
		assertEquals(Arrays.asList("BASIC", "SEPIA", "COOL"), rows);

		// Clicking row 2 (COOL) and confirming with OK drops it from the next cycle, so next goes
		// BASIC, SEPIA, then straight to CANDY instead of COOL.
		list.performItemClick(list.getChildAt(2), 2, 2);
		CamuHost.tap("fm_okBtn");
		nextFilter(1);
		assertEquals("SEPIA", ShadowCamuLib.getCurrentFilterName());
		nextFilter(1);
		assertEquals("CANDY", ShadowCamuLib.getCurrentFilterName());
	}

	@Test
	public void storeIsChosenByInstaller() {
		Application app = RuntimeEnvironment.getApplication();
		// With no installer set, clearing the store and rerunning onCreate yields DummyStore;
		// installedByAmazon then repeats this with the Amazon installer, which sets
		// CamuApp.mAppStore to AMAZON_STORE and gives an AmazonIAPAdapter.
		ReflectionHelpers.setStaticField(PurchaseManager.class, "mInstance", null);
		app.onCreate();
		assertTrue(PurchaseManager.getInstance() instanceof DummyStore);

		installedByAmazon();
		assertEquals(CamuApp.AMAZON_STORE, CamuApp.mAppStore);
		assertTrue(PurchaseManager.getInstance() instanceof AmazonIAPAdapter);
	}

	@Test
	public void failedAmazonPurchaseUnlocksNothing() {
		installedByAmazon();
		Activity shop = openShop();
		// The real SDK finds no Amazon Appstore and answers FAILED.
		assertEquals(shop.getString(R.string.shop_no_amazon_store), errorShown());
		CamuHost.back();
		// Unlock goes to the SDK, which answers FAILED too.
		pack(shop, 1, R.id.scp_unlockBtn).performClick();
		CamuHost.follow();
		// The FAILED answer carries the prismatic SKU, so this shows that the status, not the SKU,
		// decides whether anything unlocks.
		answer(PurchaseResponse.RequestStatus.FAILED, PRISMATIC);

		assertFalse(CamuLib.isItemPurchased(PRISMATIC));
		// CANDY stays locked after the failure: back on the camera, its shutter still leads to the
		// shop.
		CamuHost.back();
		assertTrue(CamuHost.top() instanceof CamuCameraActivity);
		CamuHost.tap("ca_shutterButton");
		assertTrue(CamuHost.top() instanceof CamuShopActivity);
	}

	@Test
	public void successfulAmazonPurchaseUnlocksThatPack() {
		installedByAmazon();
		Activity shop = openShop();
		CamuHost.back();
		pack(shop, 1, R.id.scp_unlockBtn).performClick();
		CamuHost.follow();
		answer(PurchaseResponse.RequestStatus.SUCCESSFUL, PRISMATIC);

		// Every active filter must report purchased unless its group is FRESH CLASSICS, VELVET or
		// FILM; the filter's name is the failure message, so a failing filter is named.
		for (CamuLib.FilterListItem f : CamuLib.getActiveFilterList()) {
			assertEquals(f.mName, !f.mGroup.equals("FRESH CLASSICS") && !f.mGroup.equals("VELVET")
					&& !f.mGroup.equals("FILM"), f.isPurchased());
		}
		CamuHost.back();
		// Back on the camera after a 1 s wait, CANDY's store note is gone.
		CamuHost.waitFor(1000);
		assertEquals(View.GONE, CamuHost.top().findViewById(R.id.cam_storeNote).getVisibility());
		// On to FLASH, the first filter of a pack not bought: the shop shows what is bought.
		nextFilter(9);
		CamuHost.tap("ca_shutterButton");
		shop = CamuHost.top();
		// Row 1, just bought, reads shop_purchased while row 0 still offers shop_unlock.
		assertEquals(shop.getString(R.string.shop_purchased), pack(shop, 1, R.id.scp_unlockBtn).getText().toString());
		assertEquals(shop.getString(R.string.shop_unlock), pack(shop, 0, R.id.scp_unlockBtn).getText().toString());
	}

	/** The app as installed from the Amazon store, from its start on. */
	private static void installedByAmazon() {
		Application app = RuntimeEnvironment.getApplication();
		// The installer is set and the old store cleared before onCreate, so the app builds the
		// Amazon adapter as it would at start.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
		ReflectionHelpers.setStaticField(PurchaseManager.class, "mInstance", null);
		app.onCreate();
	}

	/** The store answers a purchase, as the SDK hands it to the app's listener. */
	private static void answer(PurchaseResponse.RequestStatus status, String sku) {
		// Only the status and the SKU change between callers; request id, user, marketplace,
		// ENTITLED type and purchase date are fixed.
		PurchaseResponse response = new PurchaseResponseBuilder()
				.setRequestId(new RequestId())
				.setRequestStatus(status)
				.setUserData(new UserDataBuilder().setUserId("user").setMarketplace("US").build())
				.setReceipt(new ReceiptBuilder().setReceiptId("receipt").setSku(sku)
						.setProductType(ProductType.ENTITLED).setPurchaseDate(new Date(0)).build())
				.build();
		((PurchasingListener) PurchaseManager.getInstance()).onPurchaseResponse(response);
		// As after clicks, follow runs after the listener, before the caller checks purchase
		// state.
		CamuHost.follow();
	}

	/** Starts the app, goes to CANDY (a locked filter) and opens the shop from its store note. */
	private static Activity openShop() {
		CamuHost.start();
		nextFilter(3);
		// The store note appears only on a locked filter, hence the three next taps first.
		CamuHost.tap("cam_storeNote");
		return CamuHost.top();
	}

	private static void nextFilter(int times) {
		for (int i = 0; i < times; i++) {
			CamuHost.tap("cam_nextButton");
		}
	}

	private static Button pack(Activity shop, int index, int button) {
		ListView list = (ListView) shop.findViewById(R.id.shop_listView);
		// getChildAt counts laid-out children, so the adapter index is shifted by the first
		// visible position; index 1 with position 0 first is child 1.
		return (Button) list.getChildAt(index - list.getFirstVisiblePosition()).findViewById(button);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String errorShown() {
		// Fails unless the latest AlertDialog is still showing, then returns its message for
		// comparison with a string resource.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		return shadowOf(d).getMessage().toString();
	}

	private static void collectTexts(View v, List<String> out) {
		// Depth-first over the view tree, adding every TextView's text, Button labels included
		// since Button is a TextView.
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collectTexts(g.getChildAt(i), out);
			}
		}
	}
}
