/*
 * Connects a Unity game to Google Play Billing and a few Android services, and reports each
 * outcome to Unity as a JSON string. Each message carries an "act" code and goes through
 * UnitySendMessage to the class and method set by initSDK or changeUnityListener. Billing runs
 * through one shared IabHelper. When setup finishes, billingSupported is recorded and any waiting
 * product list is passed to syncProductPrice, which splits SKUs into one-time and subscription
 * lists for queryInventory. Purchases from queries or the purchase flow are kept in a map keyed by
 * product ID and sent to Unity with their receipt data; consumeProduct later removes them, and
 * quit tears the helper, receiver and map down.
 */
package com.brarotra;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.brarotra.googleplatform.GoogleConnector;
import com.brarotra.googleplatform.GooglePromoCodeReceiver;
import com.brarotra.payments.checkout6v.IabHelper;
import com.brarotra.payments.checkout6v.Inventory;
import com.brarotra.superking.UnityPlayerActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBridge
{
	/**
	 * Empty until the billing-config callback started by StartSetup succeeds; the setup path
	 * through initProductList never fills it.
	 */
	private static String googleShopCountryCode = "";
	/**
	 * Every message goes to this class and method, so anything sent before initSDK or
	 * changeUnityListener has a null target.
	 */
	private static String U3DNotifyClass;
	private static String U3DNotifyMethod;
	/**
	 * Product list waiting for setup to finish; _setupFinishedListener reads it once and then sets
	 * it back to null.
	 */
	private static String _productlist;
	private static GooglePromoCodeReceiver promoReceiver;

	/**
	 * Kept until a Unity listener exists; both setReferSource and changeUnityListener call
	 * sendReferSource, so the two may be called in either order.
	 */
	private static String referSource;
	/**
	 * Sent with the refer message; when it is null, Android's JSONObject.put drops the key.
	 */
	public static String appsflyerId;

	/**
	 * Sets the listener first, so the init reply and any stored refer source have a target. A
	 * JSONException here means no init message is sent.
	 */
	public static void initSDK(String notifyClass, String notifyMethod)
	{
		changeUnityListener(notifyClass, notifyMethod);
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("act", CommonDefine.Action_init);
			obj.put("err", CommonDefine.ERROR_SUCCESS);

			boolean support = GoogleConnector.instance.isGooglePlayAvailable();
			obj.put("supportGP", support);
			if (support)
			{
				// The advertising ID arrives later as its own message; it is only requested when
				// Play services are available.
				GoogleBridge.getGoogleAdID();
			}
			unity3dSendMessage(obj.toString());
		}
		catch (JSONException e)
		{
		}
	}

	public static void changeUnityListener(String notifyClass, String notifyMethod)
	{
		U3DNotifyClass = notifyClass;
		U3DNotifyMethod = notifyMethod;

		// Re-sends a stored refer source, so a newly set listener also receives it.
		sendReferSource();
	}

	public static void setReferSource(String refSrc)
	{
		referSource = refSrc;
		sendReferSource();
	}

	private static void sendReferSource()
	{
		// Does nothing until both the source and the listener are known; it can send the same
		// source more than once.
		if (referSource != null && U3DNotifyClass != null)
		{
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("act", CommonDefine.Action_Refer);
				obj.put("err", CommonDefine.ERROR_SUCCESS);
				obj.put("ext", referSource);
				obj.put("appsflyerId", appsflyerId);
				unity3dSendMessage(obj.toString());
			}
			catch (JSONException e)
			{
			}
		}
	}

	/**
	 * Unlike the other replies, this one has no "err" field and is tagged with platform "google".
	 */
	private static void PostError(String error)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("act", CommonDefine.Action_Error);
			obj.put("pt", "google");
			obj.put("ext", error);
			unity3dSendMessage(obj.toString());
		}
		catch (JSONException e)
		{
		}
	}

	public static void queryInventory(final boolean querySkuDetails,
			final List<String> moreItemSkus, final List<String> moreSubsSkus)
	{
		// Returns without telling Unity when there is no helper, setup has not finished, or
		// another async call is running.
		if (mHelper == null) return;
		if (!mHelper.isSetupDone() || mHelper.asyncInProgress()) return;

		mHelper.queryInventoryAsync(querySkuDetails, moreItemSkus, moreSubsSkus,
				new IabHelper.QueryInventoryFinishedListener()
				{
					@Override
					public void onQueryInventoryFinished(BillingResult result, Inventory inv)
					{
						if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
						{
							// A failed query skips both the product reply and the purchase
							// handling.
							PostError(result.getDebugMessage());
							return;
						}

						if (inv == null) return;
						JSONArray products = new JSONArray();
						// Ends as the currency of the last one-time product found; subscriptions
						// never set it, so a subscription-only result sends "".
						String cur = "";
						// Any exception, such as a product with no one-time offer, ends both loops
						// early; products added before it are still reported.
						try
						{
							for (String sku : moreItemSkus)
							{
								ProductDetails detail = inv.getProductDetails(sku);
								if (detail != null)
								{
									JSONObject val = new JSONObject();
									val.put("sku", detail.getProductId());
									// Use one time purchase offer details to get the price
									val.put("pri", detail.getOneTimePurchaseOfferDetails().getFormattedPrice());
									// Price in micros divided by one million, e.g. 4990000 micros
									// becomes 4.99; the float divisor keeps the fraction.
									val.put("pri_num", detail.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000f);
									cur = detail.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
									products.put(val);
								}
							}

							for (String sku : moreSubsSkus)
							{
								// just for subscriptions.
								ProductDetails detail = inv.getProductDetails(sku);
								if (detail != null)
								{
									JSONObject val = new JSONObject();
									val.put("sku", detail.getProductId());
									// A subscription's price is the first phase of its first offer.
									val.put("pri", detail.getSubscriptionOfferDetails().get(0).getPricingPhases()
											.getPricingPhaseList().get(0).getFormattedPrice());
									products.put(val);
								}
							}
						}
						catch (Exception exp)
						{
						}

						// No product message is sent when no listed SKU had details.
						if (products.length() > 0)
						{
							JSONObject obj = new JSONObject();
							try
							{
								obj.put("act", CommonDefine.Action_product);
								obj.put("err", CommonDefine.ERROR_SUCCESS);
								obj.put("products", products);
								obj.put("cur", cur);
								unity3dSendMessage(obj.toString());
							}
							catch (JSONException e1)
							{
							}
						}

						// Purchases are stored and forwarded even if no product details came back;
						// consumeAll also re-sends purchases kept from earlier.
						List<Purchase> purchases = inv.getAllPurchases();
						for (Purchase purchase : purchases)
							addPurchase(purchase);

						consumeAll();
					}
				});
	}

	private static void syncProductPrice(String productlist)
	{

		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Do not check if no purchas service
				if (!billingSupported) return;

				if (mHelper == null || mHelper.asyncInProgress()) return;

				// The receiver is created once and reused on later syncs.
				if (promoReceiver == null)
				{
					promoReceiver = new GooglePromoCodeReceiver();
				}
				IntentFilter filter = new IntentFilter(
						"com.android.vending.billing.PURCHASES_UPDATED");
				// Below API 26 neither branch runs, so the receiver is not registered.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				{
					UnityPlayer.currentActivity.registerReceiver(promoReceiver, filter,
							Context.RECEIVER_EXPORTED);
				}
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					UnityPlayer.currentActivity.registerReceiver(promoReceiver, filter,
							Context.RECEIVER_NOT_EXPORTED);
				}

				List<String> basePrice = new LinkedList<String>();
				List<String> subPrice = new LinkedList<>();
				if (productlist != null)
				{
					String[] skulist = productlist.split(",");
					for (String sku : skulist)
					{
						// A plain substring test with no trimming:
						// "a,com.brarotra.superking.packx1" puts "a" in the one-time list and
						// the second entry in the subscription list. A null list sends two empty
						// lists; an empty string gives one empty entry.
						if (sku.contains(subId))
							subPrice.add(sku);
						else
							basePrice.add(sku);
					}
				}

				// Passing true asks the helper to fetch product details as well as purchases.
				queryInventory(true, basePrice, subPrice);
			}
		});
	}

	public static void StartSetup()
	{
		// Debug logging is off on this path; initProductList uses its own flag when it creates the
		// helper.
		if (null == mHelper)
		{
			mHelper = new IabHelper(UnityPlayer.currentActivity.getApplication());
			mHelper.enableDebugLogging(false);
		}

		try
		{
			if (!mHelper.isSetupDone())
			{
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
				{
					@Override
					public void onIabSetupFinished(BillingResult result)
					{
						// This listener never reads _productlist, so setup started here does not
						// sync prices.
						billingSupported = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
						// The country code is requested even when setup failed; it is stored only
						// on an OK reply with a non-null config.
						mHelper.GetCountryCode(new BillingConfigResponseListener()
						{
							@Override
							public void onBillingConfigResponse(BillingResult br, BillingConfig billingConfig)
							{
								if (br.getResponseCode() == BillingClient.BillingResponseCode.OK)
								{
									if (null != billingConfig)
									{
										googleShopCountryCode = billingConfig.getCountryCode();
									}
								}
							}
						});
					}
				});
			}
		}
		catch (Exception e)
		{
		}
	}
	public static String GetGoogleShopCountryCode()
	{
		return googleShopCountryCode;
	}

	/**
	 * If the helper is ready, prices are synced at once. Otherwise the list is stored and setup is
	 * started; a second call before setup finishes replaces the stored list.
	 */
	public static void initProductList(final String productlist, final boolean debug)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mHelper == null)
				{
					mHelper = new IabHelper(UnityPlayer.currentActivity.getApplication());
					mHelper.enableDebugLogging(debug);
				}
				try
				{
					if (mHelper.isSetupDone())
						syncProductPrice(productlist);
					else
					{
						_productlist = productlist;
						mHelper.startSetup(_setupFinishedListener);
					}
				}
				catch (Exception e)
				{
				}
			}
		});
	}
	private static final IabHelper.OnIabSetupFinishedListener _setupFinishedListener = new IabHelper.OnIabSetupFinishedListener()
	{
		public void onIabSetupFinished(BillingResult result)
		{
			// Recorded even when no list is waiting, so pay sees the setup result.
			billingSupported = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
			if (_productlist == null) return;

			syncProductPrice(_productlist);
			// Cleared after use, so a later setup callback does nothing.
			_productlist = null;
		}
	};

	/**
	 * A substring marker: any SKU that contains it is treated as a subscription, both in price
	 * sync and in consumeProduct.
	 */
	static final String subId = "com.brarotra.superking.packx";

	/**
	 * An autoOrder of 1 starts the subscription flow, and any other value starts the one-time
	 * flow. The result arrives later through mPurchaseFinishedListener.
	 */
	public static void pay(final String orderIdSha256, final String sku, final int autoOrder,
			final String userIdSha256)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Stays false until a setup listener reports OK, and it is reset by quit.
				if (!billingSupported)
				{
					JSONObject obj = new JSONObject();
					try
					{
						obj.put("act", CommonDefine.Action_pay);
						obj.put("err", CommonDefine.ERROR_NOT_SUPPORT);
						unity3dSendMessage(obj.toString());
					}
					catch (JSONException e)
					{
					}
					return;
				}

				// The checks run in order; the first that fails names the reason, which is sent
				// both through PostError and in the pay reply.
				boolean ok = true;
				String error = "";
				if (mHelper == null)
				{
					ok = false;
					error = "mHelper is null";
					PostError("mHelper is null");
				}
				else if (!mHelper.isSetupDone())
				{
					ok = false;
					error = "mHelper not Setup";
					PostError("mHelper not Setup");
				}
				else if (mHelper.asyncInProgress())
				{
					ok = false;
					error = "mHelper asyncInProgress";
					PostError("mHelper asyncInProgress");
				}
				if (!ok)
				{
					JSONObject obj = new JSONObject();
					try
					{
						obj.put("act", CommonDefine.Action_pay);
						obj.put("err", CommonDefine.ERROR_UNKNOWN);
						obj.put("ext", error);
						unity3dSendMessage(obj.toString());
					}
					catch (JSONException e)
					{
					}
					return;
				}
				try
				{
					if (autoOrder == 1)
						mHelper.launchSubscriptionPurchaseFlow(UnityPlayer.currentActivity, sku,
								CommonDefine.Checkout_request, orderIdSha256, userIdSha256, mPurchaseFinishedListener);
					else
						mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, sku, CommonDefine.Checkout_request,
								orderIdSha256, userIdSha256, mPurchaseFinishedListener);
				}
				catch (Exception e)
				{
					JSONObject obj = new JSONObject();
					try
					{
						obj.put("act", CommonDefine.Action_pay);
						obj.put("err", CommonDefine.ERROR_UNKNOWN);
						// The same text is sent whichever flow threw.
						obj.put("ext", "Subscription Exception");
						unity3dSendMessage(obj.toString());
					}
					catch (JSONException e2)
					{
					}
				}
			}
		});
	}

	/**
	 * Looks the purchase up under the key from safeGetPurchaseSku. Both paths report to
	 * mConsumeFinishedListener, which removes the entry only on OK, and Unity gets no reply either
	 * way.
	 */
	public static void consumeProduct(final String sku)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (purchases.isEmpty())
					return;

				Purchase purchase = purchases.get(sku);
				if (purchase != null)
				{
					try
					{
						if (mHelper != null)
						{
							// Subscription SKUs are acknowledged instead of consumed.
							if (sku.contains(subId))
							{
								mHelper.acknowledgePurchase(purchase, mConsumeFinishedListener);
							}
							else
							{
								mHelper.consumeAsync(purchase, mConsumeFinishedListener);
							}
						}
					}
					catch (IllegalStateException e)
					{
					}
				}
			}
		});
	}

	public static void quit()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// If unregistering throws, dispose is skipped, but the flag and the map below are
				// still reset.
				try
				{
					if (promoReceiver != null)
					{
						UnityPlayer.currentActivity.unregisterReceiver(promoReceiver);
						promoReceiver = null;
					}

					if (mHelper != null)
					{
						mHelper.dispose();
						mHelper = null;
					}
				}
				catch (Exception e)
				{
				}
				// After this, pay answers ERROR_NOT_SUPPORT until setup runs again.
				billingSupported = false;
				purchases.clear();
			}

		});
	}

	private static final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(Purchase purchase, BillingResult result)
		{
			// On failure the purchase stays in the map and is sent again by the next consumeAll.
			if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
			{
				removePurchase(purchase);
			}
		}
	};

	private static final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(BillingResult result, List<Purchase> purchases)
		{
			// Any result other than OK, a user cancel included, becomes a pay error carrying the
			// debug message.
			if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
			{
				for (Purchase itemPurchase : purchases)
				{
					addPurchase(itemPurchase);
				}
				consumeAll();
			}
			else
			{
				JSONObject obj = new JSONObject();
				try
				{
					obj.put("act", CommonDefine.Action_pay);
					obj.put("err", CommonDefine.ERROR_UNKNOWN);
					obj.put("ext", result.getDebugMessage());
					unity3dSendMessage(obj.toString());
				}
				catch (JSONException e)
				{
				}
			}
		}
	};

	private static boolean billingSupported = false;
	private static IabHelper mHelper = null;

	/**
	 * Keyed by the first non-null product ID; a second purchase of the same ID replaces the first,
	 * and purchases with no ID share the key "".
	 */
	private static HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

	private static void addPurchase(Purchase purchase)
	{
		if (purchase != null)
		{
			purchases.put(safeGetPurchaseSku(purchase), purchase);
		}
	}

	private static void removePurchase(Purchase purchase)
	{
		if (purchase != null)
		{
			purchases.remove(safeGetPurchaseSku(purchase));
		}
	}

	private static void consumeAll()
	{
		// Sends every stored purchase, not only new ones, so purchases not yet consumed are
		// reported again on each call.
		if (purchases.isEmpty())
			return;
		int count = purchases.size();
		// The loop runs over a copy, so a change to the map while sending cannot disturb it.
		Purchase[] snapshot = new Purchase[count];
		purchases.values().toArray(snapshot);

		for (int i = 0; i < count; i++)
			checkWithServer(snapshot[i]);
	}

	private static void checkWithServer(Purchase p)
	{
		// The purchase details go in "ext" as a JSON string nested inside the outer message, not
		// as an object.
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("act", CommonDefine.Action_pay);
			obj.put("err", CommonDefine.ERROR_SUCCESS);
			obj.put("pt", "google");
			obj.put("orderid", p.getOrderId());

			JSONObject ext = new JSONObject();
			ext.put("d_rep", p.getOriginalJson());
			ext.put("d_sig", p.getSignature());
			ext.put("orderid", p.getOrderId());
			ext.put("purchaseState", p.getPurchaseState());
			ext.put("purchaseTime", p.getPurchaseTime());
			ext.put("developerPayload", p.getDeveloperPayload());
			ext.put("packageName", p.getPackageName());
			ext.put("purchaseToken", p.getPurchaseToken());
			ext.put("sku", safeGetPurchaseSku(p));
			ext.put("autoRenewing", p.isAutoRenewing());

			AccountIdentifiers accountIdentifiers = p.getAccountIdentifiers();
			// Added only when the purchase carries account identifiers: the account ID goes under
			// "userIdSha256" and the profile ID under "orderIdSha256".
			if (accountIdentifiers != null)
			{
				ext.put("userIdSha256", accountIdentifiers.getObfuscatedAccountId());
				ext.put("orderIdSha256", accountIdentifiers.getObfuscatedProfileId());
			}

			obj.put("ext", ext.toString());
			unity3dSendMessage(obj.toString());
		}
		catch (JSONException e)
		{
		}
	}

	private static void unity3dSendMessage(String msg)
	{
		// The target is not checked; the class and method are passed as stored.
		UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, msg);
	}

	/**
	 * Looks up the ID in the background and hands it back on the UI thread. If the lookup fails or
	 * returns null, nothing is sent.
	 */
	private static void getGoogleAdID()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				AsyncTask<Void, Void, String> job = new AsyncTask<Void, Void, String>()
				{
					@Override
					protected String doInBackground(Void... params)
					{
						AdvertisingIdClient.Info adIdInfo = null;
						try
						{
							adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity.getApplicationContext());
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						String id = null;
						if (adIdInfo != null)
						{
							try
							{
								id = adIdInfo.getId();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						return id;
					}

					@Override
					protected void onPostExecute(String result)
					{
						if (result != null)
						{
							JSONObject obj = new JSONObject();
							try
							{
								obj.put("act", CommonDefine.Action_GAID);
								obj.put("err", CommonDefine.ERROR_SUCCESS);
								obj.put("ext", result);
								unity3dSendMessage(obj.toString());
							}
							catch (JSONException e)
							{
							}
						}
					}
				};
				job.execute();
			}
		});
	}

	public static String GetDeepLinkPath()
	{
		// Returns "" rather than null when the activity holds no deep path.
		return UnityPlayerActivity.deepPath != null ? UnityPlayerActivity.deepPath : "";
	}

	private static final String[] permissions = new String[]
	{
		Manifest.permission.POST_NOTIFICATIONS,
	};

	/**
	 * Returns the first non-null product ID, or "" for a null purchase, a null list, or a list of
	 * only nulls. For example, [null, "a"] gives "a".
	 */
	public static String safeGetPurchaseSku(Purchase p)
	{
		List<String> skus = p == null ? null : p.getProducts();
		if (skus == null) return "";

		while (true)
		{
			if (skus.isEmpty() || skus.get(0) != null) break;
			// Leading nulls are removed from the list that getProducts returned, not from a copy.
			skus.remove(0);
		}
		return skus.isEmpty() ? "" : skus.get(0);
	}

	/**
	 * Does nothing below API 33 or when the permission is already granted; otherwise it asks for
	 * it under CommonDefine's request code, and the answer goes to the activity's permission
	 * callback.
	 */
	public static void checkNotifactionPermission()
	{
		Activity activity = UnityPlayer.currentActivity;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			if (ContextCompat.checkSelfPermission(activity, permissions[0]) == PackageManager.PERMISSION_GRANTED)
			{
				return;
			}

			ActivityCompat.requestPermissions(activity, permissions, CommonDefine.PERMISSION_REQUEST_NOTICATION);
		}
	}

}
