/*
 * Tests GoogleBridge's billing against a mocked Play Store. A static mock of
 * BillingClient.newBuilder yields a builder that captures the purchases listener and builds
 * client, and every client call is answered by playStore from the test's fields: catalog, owned,
 * country, hold and doneCode. Each test calls GoogleBridge's static methods and checks the JSON
 * texts UnityPlayer received, read through received(). closeStore quits the bridge after every
 * test and then drops the static mock.
 */
package com.brarotra;

import static com.brarotra.GoogleBridge.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import android.content.*;

import com.android.billingclient.api.*;
import com.unity3d.player.UnityPlayer;

import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.mockito.MockedStatic;
import org.mockito.invocation.InvocationOnMock;

public class GoogleBillingTest extends GameTestBase {
    /**
     * The product list the bridge is given: two in-app products and the subscription PACKX, in
     * that order.
     */
    static final String PACKX = "com.brarotra.superking.packx1", LIST = "gold_100,gem_500," + PACKX;
    /**
     * Code 0 is BillingResponseCode.OK.
     */
    static final BillingResult OK = result(0, "");
    final Map<String, ProductDetails> catalog = new HashMap<>();
    /**
     * Answered to every purchases query, in-app and subscription alike.
     */
    List<Purchase> owned = List.of();
    /**
     * Records each consume and acknowledge as its verb and token, in call order.
     */
    final List<String> done = new ArrayList<>();
    final Intent promo = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
    final BillingClient client = mock(BillingClient.class, this::playStore);
    MockedStatic<BillingClient> store;
    PurchasesUpdatedListener updates;
    BillingFlowParams flow;
    /**
     * The result code that consumes and acknowledges answer with; it starts at 0, which is OK.
     */
    int doneCode;
    /** The Play Store connects at once, or, on hold, when the test says so. */
    boolean hold;
    /**
     * The listener of a held connection; the test finishes it itself and then sets this back to
     * null.
     */
    BillingClientStateListener connecting;
    String country;

    /**
     * The answer for every client call. Calls not listed, endConnection among them, return null
     * and do nothing.
     */
    Object playStore(InvocationOnMock call) {
        Object[] args = call.getArguments();
        switch (call.getMethod().getName()) {
            case "startConnection" -> {
                var listener = (BillingClientStateListener) args[0];
                // A second connection request while one is held gets code 5, so a bridge that
                // connected twice would fail the expected texts.
                if (connecting != null)
                    listener.onBillingSetupFinished(result(5, "Client is already connecting"));
                else if (hold) connecting = listener;
                else listener.onBillingSetupFinished(OK);
            }
            case "getBillingConfigAsync" ->
                ((BillingConfigResponseListener) args[1]).onBillingConfigResponse(OK, mock(BillingConfig.class, i -> country));
            case "queryPurchasesAsync" -> ((PurchasesResponseListener) args[1]).onQueryPurchasesResponse(OK, owned);
            case "queryProductDetailsAsync" -> {
                var details = new ArrayList<ProductDetails>();
                // Answers with the catalog entries whose product type matches the asked product,
                // so each product comes back only under its own type's query.
                for (var asked : (List<QueryProductDetailsParams.Product>) ((QueryProductDetailsParams) args[0]).zza())
                    if (catalog.get(asked.zza()).getProductType().equals(asked.zzb())) details.add(catalog.get(asked.zza()));
                ((ProductDetailsResponseListener) args[1]).onProductDetailsResponse(OK, details);
            }
            case "launchBillingFlow" -> {
                // Records the launched parameters for launched() and reports the launch as OK; the
                // purchases update is sent by the test itself.
                flow = (BillingFlowParams) args[1];
                return OK;
            }
            case "consumeAsync" -> {
                String token = ((ConsumeParams) args[0]).getPurchaseToken();
                done.add("consume " + token);
                ((ConsumeResponseListener) args[1]).onConsumeResponse(result(doneCode, ""), token);
            }
            case "acknowledgePurchase" -> {
                done.add("acknowledge " + ((AcknowledgePurchaseParams) args[0]).getPurchaseToken());
                ((AcknowledgePurchaseResponseListener) args[1]).onAcknowledgePurchaseResponse(result(doneCode, ""));
            }
        }
        return null;
    }

    static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    static Purchase purchase(String sku) throws Exception {
        // purchase("gem_500") gives order id GPA.gem_500, token t-gem_500, the values o-gem_500
        // and u-gem_500, and signature sig-gem_500.
        return new Purchase("{'orderId':'GPA.#','productId':'#','purchaseToken':'t-#','obfuscatedProfileId':'o-#','obfuscatedAccountId':'u-#'}"
                .replace('\'', '"').replace("#", sku), "sig-" + sku);
    }

    void sell(String json) throws Exception {
        // The String constructor is not public, so it is opened by reflection to build details
        // straight from JSON.
        var details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        ProductDetails product = details.newInstance(json);
        catalog.put(product.getProductId(), product);
    }

    @Before
    public void openStore() throws Exception {
        // Micros are the price with 0000 appended: 99 gives 990000, which is 0.99 USD.
        String inapp = "{productId:%s,type:inapp,oneTimePurchaseOfferDetails:{formattedPrice:'$%s',priceAmountMicros:%s0000,priceCurrencyCode:USD}}";
        sell(inapp.formatted("gold_100", "0.99", 99));
        sell(inapp.formatted("gem_500", "4.99", 499));
        sell("{productId:'" + PACKX + "',type:subs,subscriptionOfferDetails:[{offerIdToken:x,pricingPhases:[{formattedPrice:'$2.99'}]}]}");
        store = mockStatic(BillingClient.class);
        // RETURNS_SELF lets every builder setter chain back to the same mock.
        var builder = mock(BillingClient.Builder.class, RETURNS_SELF);
        store.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
        when(builder.setListener(any())).thenAnswer(i -> { updates = i.getArgument(0); return builder; });
        when(builder.build()).thenReturn(client);
    }

    @After
    public void closeStore() {
        quit();
        // closeOnDemand does not fail when a test has already closed the static mock itself.
        store.closeOnDemand();
    }

    static String fields(JSONObject object, String... keys) {
        String values = "";
        // A missing key adds the text null, so an absent field still shows up in the comparison.
        for (String key : keys) values += " " + object.opt(key);
        return values.trim();
    }

    static void assertBought(String sku, String text) throws Exception {
        JSONObject message = new JSONObject(text), ext = new JSONObject(message.getString("ext"));
        // A bought item is act 4, err 1, pt google, with the purchase's order id.
        assertEquals("4 1 google GPA." + sku, fields(message, "act", "err", "pt", "orderid"));
        assertEquals(purchase(sku).getOriginalJson() + " sig-# # t-# o-# u-#".replace("#", sku),
                fields(ext, "d_rep", "d_sig", "sku", "purchaseToken", "orderIdSha256", "userIdSha256"));
    }

    @Test
    public void setupGivesCountryThenPricesAndOwnedPurchasesInEitherOrder() throws Exception {
        owned = List.of(purchase("gem_500"));
        // Before any setup the country code is empty.
        assertEquals("", GetGoogleShopCountryCode());
        hold = true;
        Runnable setup = GoogleBridge::StartSetup, list = () -> initProductList(LIST, false);
        for (var order : List.of(List.of(setup, list), List.of(list, setup))) {
            // quit resets the bridge, so the second order starts from scratch.
            quit();
            UnityPlayer.messages.clear();
            // RU when setup runs first and DE otherwise, so each run of the loop checks the
            // country fetched in that run.
            country = order.get(0) == setup ? "RU" : "DE";
            order.forEach(Runnable::run);
            connecting.onBillingSetupFinished(OK);
            connecting = null;
            assertEquals(country, GetGoogleShopCountryCode());
            var texts = received();
            // pri_num is expected as the float price widened to double, and the subscription
            // carries no pri_num; cur comes from the in-app products.
            assertEquals(("{'act':100,'err':1,'products':[{'sku':'gold_100','pri':'$0.99','pri_num':" + (double) 0.99f
                    + "},{'sku':'gem_500','pri':'$4.99','pri_num':" + (double) 4.99f + "},{'sku':'#','pri':'$2.99'}],'cur':'USD'}")
                    .replace('\'', '"').replace("#", PACKX), texts.get(0));
            assertBought("gem_500", texts.get(1));
            // Exactly the product list and one bought gem_500, even though gem_500 is answered for
            // both purchase queries.
            assertEquals(2, texts.size());
        }
    }

    /**
     * The launched flow's first product id, followed by two further values of the flow, joined by
     * spaces.
     */
    String launched() {
        return ((BillingFlowParams.ProductDetailsParams) flow.zzh().get(0)).zza().getProductId() + " " + flow.zzd() + " " + flow.zzc();
    }

    @Test
    public void payLaunchesFlowAndReportsPurchaseOrFailure() throws Exception {
        initProductList(LIST, false);
        pay("o1", "gem_500", 0, "u1");
        assertEquals("gem_500 o1 u1", launched());
        updates.onPurchasesUpdated(OK, List.of(purchase("gem_500")));
        pay("o2", PACKX, 1, "u2");
        assertEquals(PACKX + " o2 u2", launched());
        // A cancel arrives with null purchases; the game must receive act 4, err -200 and the
        // debug message.
        updates.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED, "User canceled"), null);
        var texts = received();
        assertBought("gem_500", texts.get(1));
        assertEquals("4 -200 User canceled", fields(new JSONObject(texts.get(2)), "act", "err", "ext"));
        assertEquals(3, texts.size());
    }

    @Test
    public void consumeOrAcknowledgeThenPromoReportsTheRest() throws Exception {
        owned = List.of(purchase("gold_100"), purchase(PACKX));
        initProductList(LIST, false);
        // Initialising the product list has registered a receiver for purchase updates, and it is
        // exported.
        assertEquals(Context.RECEIVER_EXPORTED, app.getRegisteredReceivers().get(0).flags);
        doneCode = BillingClient.BillingResponseCode.ERROR;
        consumeProduct("gold_100");
        doneCode = BillingClient.BillingResponseCode.OK;
        consumeProduct(PACKX);
        // The in-app product is consumed and the subscription acknowledged, each by its token.
        assertEquals(List.of("consume t-gold_100", "acknowledge t-" + PACKX), done);
        owned = List.of(purchase("gem_500"));
        UnityPlayer.messages.clear();
        activity.sendBroadcast(promo);
        var texts = received();
        Collections.sort(texts);
        assertBought("gem_500", texts.get(0));
        // gold_100, whose consume answered ERROR, is reported again along with the newly owned
        // gem_500, while the acknowledged PACKX is not.
        assertBought("gold_100", texts.get(1));
        assertEquals(2, texts.size());
    }

    @Test
    public void quitDisposesAndPayIsUnavailable() {
        initProductList(LIST, false);
        quit();
        verify(client).endConnection();
        assertFalse(app.hasReceiverForIntent(promo));
        // The static mock is closed early here, so the calls below no longer get the mocked
        // client.
        store.close();
        UnityPlayer.messages.clear();
        pay("o", "gem_500", 0, "u");
        initProductList(LIST, false);
        pay("o", "gem_500", 0, "u");
        // After quit, initialising the list again sends nothing, and both pays are answered with
        // act 4 and err -100.
        assertEquals(Collections.nCopies(2, "{\"act\":4,\"err\":-100}"), received());
    }
}
