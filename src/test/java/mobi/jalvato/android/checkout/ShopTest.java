/*
 * Walks the Shop page end to end under Robolectric: the item list and its paging, the item detail
 * with Buy and share, the checkout's two form steps with their masks and checks, the sale sent to
 * StandInServer, and the payment through the library's card form, a separate gateway or a wallet
 * app, ending on the step-4 result screen. Each case starts the app with AppRun, opens Shop from
 * the menu and waits, with a ten-second limit, for fragments and their views in frag_body, or for
 * the library's form in R.id.container. All helpers read the activity field, so it must be read
 * again after a recreate. Payment results reach the checkout through the library's static
 * PagSeguro.listener.
 */
package mobi.jalvato.android.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.obnelia.ps.library.PagSeguro;
import br.com.obnelia.ps.library.PagSeguroRequest;
import br.com.obnelia.ps.library.PagSeguroResponse;
import br.com.obnelia.ps.library.api.vo.PaymentResponseVO;
import br.com.obnelia.ps.library.config.Checkout;
import br.com.obnelia.ps.library.config.vo.StepInfo;
import br.com.obnelia.ps.library.controller.BusinessContext;
import br.com.obnelia.ps.library.util.PagSegUtil;

import java.math.BigDecimal;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mobi.jalvato.android.AppRun;
import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.u1096212.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.PaidGateway;
import standin.StandInServer;

/** The "Shop" page (feed 105: a header, the bag for sale, a poster not for sale, a header, ten books). */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /** The payment library's gateway setting, which some cases point elsewhere. */
    private static final String STAND_IN_GATEWAY = PagSegUtil.GATEWAY.getProperty("gateway");
    /**
     * Replaced on each start and read again after recreate, since the controller then holds a new
     * activity.
     */
    private ActivityController<UMainActivity> controller;
    /**
     * The activity that every helper looks views up in.
     */
    private UMainActivity activity;

    @After
    public void restoreGateway() {
        // GATEWAY is static and shared by every test in the run, so a case that points it
        // elsewhere must not carry that into the next case.
        PagSegUtil.GATEWAY.setProperty("gateway", STAND_IN_GATEWAY);
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        AppRun.until(condition, 10000);
    }

    private Fragment body() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frag_body);
    }

    private <T extends Fragment> T shown(Class<T> type) throws InterruptedException {
        // A fragment can sit in frag_body before its view is made, so both are waited for before
        // the caller looks up views.
        until(() -> type.isInstance(body()) && body().getView() != null);
        return type.cast(body());
    }

    private CheckoutFragment step(int step) throws InterruptedException {
        // A later step can be a new CheckoutFragment, so the wait is on the fragment's step field
        // and not on one instance.
        until(() -> body() instanceof CheckoutFragment && ((CheckoutFragment) body()).step == step
                && body().getView() != null);
        return (CheckoutFragment) body();
    }

    private ItemListFragment openShop() throws Exception {
        // Row 4 of the main menu, clicked next, is Shop, the fifth page in the definition's order.
        activity = controller.get();
        ((ListView) activity.findViewById(R.id.mm_body)).performItemClick(null, 4, 4);
        ItemListFragment list = shown(ItemListFragment.class);
        // totalCount turns positive once the first page of the feed has loaded.
        until(() -> list.totalCount > 0);
        return list;
    }

    private MediaDetailFragment openItem(int row) throws Exception {
        // Row numbers count the list's header, so row 1 is the first real item.
        controller = AppRun.start(300);
        ((ListView) openShop().getView().findViewById(R.id.prime)).performItemClick(null, row, row);
        MediaDetailFragment detail = shown(MediaDetailFragment.class);
        // The pager builds its pages after the fragment's view exists, so page 0 is waited for as
        // well.
        until(() -> detail.pager != null && page(detail, 0) != null);
        return detail;
    }

    private static View page(MediaDetailFragment detail, int position) {
        // Each pager page carries its entry from pages as its tag; this gives null while that page
        // is not built.
        return detail.pager.findViewWithTag(detail.pages.get(position));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private CharSequence error(int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    /** Types the text into the field; "" leaves it untouched, as a user who skips it. */
    private void type(int id, String text) {
        if (!text.isEmpty()) {
            ((EditText) activity.findViewById(id)).setText(text);
        }
    }

    private void customer(String phone, String email, String cpf) {
        // The name is always filled, so the name field never shows the blank error.
        type(R.id.upurchase_edit_text_name, "Ana Lima");
        type(R.id.upurchase_edit_text_phone, phone);
        type(R.id.upurchase_edit_text_email, email);
        type(R.id.upurchase_edit_text_document_number, cpf);
        // Pressing the step-1 button runs the field checks and, if they all pass, sends the
        // customer to the server.
        activity.findViewById(R.id.upurchase_button_step_1).performClick();
    }

    private void address(String street, String zip) {
        type(R.id.upurchase_edit_text_street, street);
        type(R.id.upurchase_edit_text_number, "100");
        type(R.id.upurchase_edit_text_zip_code, zip);
        // Pressing the step-2 button checks the address and, if it is valid, creates the sale and
        // starts the payment.
        activity.findViewById(R.id.upurchase_button_step_2).performClick();
    }

    /** Presses Buy on the bag (list row 1, after a header). */
    private CheckoutFragment buyBag() throws Exception {
        // Buy sits on page 0 of the pager that opens for list row 1.
        page(openItem(1), 0).findViewById(R.id.ucell_action_button).performClick();
        return step(1);
    }

    /** Buys the bag up to step 2. */
    private void toStepTwo() throws Exception {
        buyBag();
        // Values that pass every step-1 check.
        customer("11987654321", "ana@example.com", "52998224725");
        step(2);
    }

    private Fragment paymentForm() {
        // Null while no payment form is open.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Ends the payment as the library's flow does: its form goes, then the checkout's listener hears. */
    private void paymentEnds(boolean paid) {
        // The request is taken from the form's arguments, so the response names the same request
        // the checkout started.
        PagSeguroRequest request = paymentForm().getArguments().getParcelable("request");
        activity.getSupportFragmentManager().popBackStack();
        if (paid) {
            PagSeguro.listener.onSuccess(new PagSeguroResponse(PaymentResponseVO.SUCCESS, request, "visa"), activity);
        } else {
            PagSeguro.listener.onFailure(new PagSeguroResponse(PaymentResponseVO.ERROR, request, "visa"), activity);
        }
    }

    @Test
    public void listShowsItemsWithThumbnailsAndLoadsMore() throws Exception {
        controller = AppRun.start(300);
        ItemListFragment list = openShop();
        ListView rows = (ListView) list.getView().findViewById(R.id.prime);
        assertEquals(10, list.totalCount);
        // Row 1 holds an item and not the header; its thumbnail loads in the background and
        // becomes a BitmapDrawable when done.
        until(() -> ((ImageView) rows.getChildAt(1).findViewById(R.id.ucell_image)).getDrawable() instanceof BitmapDrawable);

        // Position 10 lies just past the first ten rows and asks for the next page; once all 14
        // are in, no footer is left.
        rows.performItemClick(null, 10, 10);
        until(() -> list.totalCount == 14);
        assertEquals(0, rows.getFooterViewsCount());
    }

    @Test
    public void aSingleItemOpensDirectly() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        JSONObject def = AppRun.definition();
        // Points the Shop page's moblet at feed 155, so the menu opens that feed's single item
        // directly.
        def.getJSONArray("pages").getJSONObject(4).getJSONArray("moblets").getJSONObject(0)
                .getJSONObject("instance").put("id", 155);
        // The changed definition is both served and stored, then the app restarts, so it runs on
        // that definition.
        StandInServer.setAppDef(def.toString());
        AppRun.storeDefinition(def);
        controller = AppRun.restart(300);
        activity = controller.get();
        ((ListView) activity.findViewById(R.id.mm_body)).performItemClick(null, 4, 4);

        MediaDetailFragment detail = shown(MediaDetailFragment.class);
        assertEquals("Gift card", detail.pages.get(0).getTitle());
        // No list was pushed under the detail, so there is only one back-stack entry.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void detailShowsBuyForItemsOnSaleAndSharesTheItem() throws Exception {
        MediaDetailFragment detail = openItem(1);
        assertEquals("Canvas bag", ((TextView) page(detail, 0).findViewById(R.id.ucell_title)).getText().toString());
        assertEquals(View.VISIBLE, page(detail, 0).findViewById(R.id.ucell_action_button).getVisibility());
        until(() -> page(detail, 1) != null);
        // Page 1 is the poster, which is not for sale, so it has no Buy.
        assertEquals(View.GONE, page(detail, 1).findViewById(R.id.ucell_action_button).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.ab_share);
        // Share starts a chooser; the send intent is its EXTRA_INTENT and carries the item's web
        // address as text.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://127.0.0.1:47130/shop/501", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stepOneMasksAndChecksTheCustomerFields() throws Exception {
        buyBag();
        assertEquals("Canvas bag", ((TextView) activity.findViewById(R.id.upurchase_item_cell)
                .findViewById(R.id.ucell_title)).getText().toString());

        // All three fields are left blank, so every field except the name gets the blank error.
        customer("", "", "");
        String blank = activity.getString(R.string.error_blank_field);
        assertNull(error(R.id.upurchase_edit_text_name));
        assertEquals(blank, error(R.id.upurchase_edit_text_phone));
        assertEquals(blank, error(R.id.upurchase_edit_text_email));
        assertEquals(blank, error(R.id.upurchase_edit_text_document_number));

        // A short phone, an email with no part after the domain name, and a CPF whose last digit
        // is off by one.
        customer("1198765", "ana@example", "52998224724");
        // Waits until the phone shows an error other than the blank one left from the first try.
        until(() -> error(R.id.upurchase_edit_text_phone) != null
                && !error(R.id.upurchase_edit_text_phone).toString().equals(blank));
        // The masks apply while typing: seven phone digits give (11)98765-, and eleven CPF digits
        // give 529.982.247-24.
        assertEquals("(11)98765-", text(R.id.upurchase_edit_text_phone));
        assertEquals("529.982.247-24", text(R.id.upurchase_edit_text_document_number));
        assertEquals("is invalid", error(R.id.upurchase_edit_text_email).toString());
        assertEquals("is invalid", error(R.id.upurchase_edit_text_document_number).toString());

        customer("11987654321", "ana@example.com", "52998224725");
        // Valid fields move the checkout to step 2, which holds the customer id the server
        // returned.
        assertEquals("1", step(2).checkout.getCustomerId());
    }

    @Test
    public void stepOneWithTheServerDownSaysSo() throws Exception {
        buyBag();
        // The server stops only after step 1 is open, so the customer request is the one that
        // fails.
        StandInServer.stop();
        customer("11987654321", "ana@example.com", "52998224725");
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.err_no_conn), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoredStepTwoChecksTheAddressThenCreatesTheSaleAndStartsThePayment() throws Exception {
        toStepTwo();
        // Recreating at step 2 checks that the step and its state come back.
        controller.recreate();
        activity = controller.get();
        step(2);

        address("", "01310");
        assertEquals(activity.getString(R.string.error_blank_field), error(R.id.upurchase_edit_text_street));
        address("Rua Augusta", "01310");
        // A five-digit zip is masked and refused; the eight-digit zip below passes.
        until(() -> error(R.id.upurchase_edit_text_zip_code) != null);
        assertEquals("01.310", text(R.id.upurchase_edit_text_zip_code));

        address("Rua Augusta", "01310100");
        until(() -> paymentForm() != null);
        // The sale carries the product id and the zip as bare digits, without the mask.
        List<Map<String, String>> sales = StandInServer.received("sales");
        assertEquals("501", sales.get(0).get("product_id"));
        assertEquals("01310100", sales.get(0).get("zip_code"));
        // The checkout keeps the price as a plain decimal string, while step 4 shows it as R$
        // 49,90.
        assertEquals("49.90", ((CheckoutFragment) body()).checkout.getPrice());
    }

    @Test
    public void resultShowsTryAgainWhenNotPaidAndTheSaleWhenPaidThenFinishShowsAFreshList() throws Exception {
        toStepTwo();
        address("Rua Augusta", "01310100");
        until(() -> paymentForm() != null);

        paymentEnds(false);
        CheckoutFragment failed = step(4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upurchase_button_step_4_try_again).getVisibility());
        assertEquals("Cancel", text(R.id.upurchase_button_step_4_finish));

        // Try again opens the payment form once more from the failed result.
        activity.findViewById(R.id.upurchase_button_step_4_try_again).performClick();
        until(() -> paymentForm() != null);
        paymentEnds(true);
        // The paid result is a new step-4 fragment, not the failed one reused.
        until(() -> body() != failed && body() instanceof CheckoutFragment && body().getView() != null);
        assertNull(paymentForm());
        assertEquals(View.GONE, activity.findViewById(R.id.upurchase_button_step_4_try_again).getVisibility());
        assertEquals("Canvas bag", text(R.id.upurchase_text_step_4_product_name));
        assertEquals("R$ 49,90", text(R.id.upurchase_text_step_4_product_price));
        assertEquals("Seller: Corner Shop", text(R.id.upurchase_text_step_4_seller_name));
        assertEquals("Finish", text(R.id.upurchase_button_step_4_finish));

        activity.findViewById(R.id.upurchase_button_step_4_finish).performClick();
        ItemListFragment list = shown(ItemListFragment.class);
        until(() -> list.totalCount == 10);
        // After Finish, ItemLoader.getById(4) gives a different config object from the one the
        // failed checkout held.
        assertTrue(ItemLoader.getById(4) != failed.config);
        // The fresh list is the only entry left on the back stack.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    // The payment library's card form, in R.id.container over step 2, against the stand-in gateway

    /** The form's shown view of this class: its label (TextView), input (EditText; none on the expiry step) or Next (Button). */
    private <T extends View> T formView(Class<T> type) {
        ViewGroup root = (ViewGroup) paymentForm().getView();
        // The form's fields lie in the root's last child.
        ViewGroup column = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        for (int i = 0; i < column.getChildCount(); i++) {
            View view = column.getChildAt(i);
            // | binds tighter than &&, so a view matches if it has the exact class, is visible,
            // and is either enabled or a Button. A disabled Next is therefore still found.
            // Matching the exact class keeps a Button or an EditText from passing as a TextView.
            if (view.getClass() == type && view.getVisibility() == View.VISIBLE && view.isEnabled() | type == Button.class) {
                return type.cast(view);
            }
        }
        return null;
    }

    private String label() {
        return formView(TextView.class).getText().toString();
    }

    private Button next() {
        return formView(Button.class);
    }

    private void toPaymentForm() throws Exception {
        toStepTwo();
        address("Rua Augusta", "01310100");
        until(() -> paymentForm() != null && paymentForm().getView() != null);
    }

    /** Types the card number once the gateway's session is there and waits for the brand's flag. */
    private EditText card(String number) throws InterruptedException {
        BusinessContext business = (BusinessContext) paymentForm().getArguments().getSerializable("business");
        // The card lookup needs the gateway session, which the form fetches after it opens.
        until(() -> business.getDfSessionToken() != null);
        EditText card = formView(EditText.class);
        card.setText(number);
        // Index 2 of getCompoundDrawables is the right-hand drawable, where the form shows the
        // card brand's flag.
        until(() -> card.getCompoundDrawables()[2] != null);
        return card;
    }

    /** Step by step: types the value (null: none) into the step's input, then presses Next (Pay on the last step). */
    private void steps(String... values) {
        for (String value : values) {
            if (value != null) {
                formView(EditText.class).setText(value);
            }
            // Next must be enabled before each press, so a step the form would refuse fails here.
            assertTrue(next().isEnabled());
            next().performClick();
        }
    }

    @Test
    public void cardPaidThroughTheFormShowsThePaidScreenWithTheAmountSent() throws Exception {
        PaidGateway gateway = new PaidGateway();
        // PaidGateway runs its own server and accepts the payment; @After sets the gateway back.
        PagSegUtil.GATEWAY.setProperty("gateway", gateway.url());
        try {
            toPaymentForm();
            assertEquals("Número do cartão:", label());
            EditText card = card("5555555555554444");
            // The flag is compared, bitmap to bitmap, with the library's flag_mastercard image.
            assertTrue(((BitmapDrawable) card.getCompoundDrawables()[2]).getBitmap().sameAs(((BitmapDrawable) PagSegUtil
                    .getDrawableFromClasspathWithIntrinsicBounds(activity, "flag_mastercard")).getBitmap()));
            steps(null, null); // the expiry as preset
            assertEquals("Pagar", next().getText().toString()); // on the name: this gateway asks for no CVV
            steps("ANA LIMA");

            assertTrue(step(4).checkout.isSelected());
            assertEquals(View.GONE, activity.findViewById(R.id.upurchase_button_step_4_try_again).getVisibility());
            assertEquals("Finish", text(R.id.upurchase_button_step_4_finish));
            // The gateway received one cart line with the item's name, a quantity of 1 and an
            // amount of 49.90.
            JSONObject item = gateway.payment.getJSONArray("cartItems").getJSONObject(0);
            assertEquals("Canvas bag 1 49.90", item.getString("description") + " " + item.getString("quantity") + " "
                    + item.getString("amount"));
            assertEquals("T1", gateway.payment.getString("referenceCode"));
        } finally {
            gateway.stop();
        }
    }

    @Test
    public void theGatewayRefusesTryAgainPaysAgainAndBackLeavesTheSecondResult() throws Exception {
        toPaymentForm();
        card("4111111111111111");
        // The fourth value is the CVV, which the StandInServer's gateway asks for and then
        // refuses.
        steps(null, null, "ANA LIMA", "123");
        CheckoutFragment failed = step(4);
        assertFalse(failed.checkout.isSelected());

        activity.findViewById(R.id.upurchase_button_step_4_try_again).performClick();
        until(() -> paymentForm() != null && paymentForm().getView() != null);
        card("4111111111111111");
        steps(null, null, "ANA LIMA", "123");
        // The second result is another new step-4 fragment.
        until(() -> body() != failed && body() instanceof CheckoutFragment && ((CheckoutFragment) body()).step == 4);
        List<Map<String, String>> payments = StandInServer.received("payments");
        assertEquals(2, payments.size());
        // Two payment calls were made, and the second sends the same amount.
        assertTrue(payments.get(1).get("_body").contains("\"amount\":\"49.90\""));

        // Back drops the second result, so the first one shows again.
        activity.onBackPressed();
        assertTrue(body() == failed);
    }

    @Test
    public void aShortCardNumberOrAnEmptyNameKeepsNextOffAndAnUnknownCardShowsNoFlag() throws Exception {
        toPaymentForm();
        // Thirteen digits already enable Next; twelve do not.
        EditText card = card("4111111111111");
        assertTrue(next().isEnabled());
        card.setText("411111111111");
        assertFalse(next().isEnabled());
        card.setText("9999999999999995"); // in no BIN range: looked up again, then no flag
        // A request with creditCard=999999, the first six digits, must appear twice, and the flag
        // must end up cleared.
        until(() -> StandInServer.requests().stream().filter(r -> r.contains("creditCard=999999")).count() == 2
                && card.getCompoundDrawables()[2] == null);

        // Two Next presses take the form past the card and expiry steps to the name step.
        steps(null, null);
        assertEquals("Nome como aparece no cartão:", label());
        assertFalse(next().isEnabled());
        formView(EditText.class).setText("ANA");
        assertTrue(next().isEnabled());
        formView(EditText.class).setText("");
        assertFalse(next().isEnabled());
    }

    @Test
    public void backStepsBackInTheFormThenClosesIt() throws Exception {
        toPaymentForm();
        // Next from the card step leads to the expiry step.
        steps("4111111111111111");
        assertEquals("Data de expiração:", label());

        activity.onBackPressed();
        // Back returns to the card step with the number still typed.
        assertEquals("4111111111111111", formView(EditText.class).getText().toString());
        activity.onBackPressed();
        // A second Back closes the form and leaves the checkout on step 2.
        assertNull(paymentForm());
        assertEquals(2, ((CheckoutFragment) body()).step);
    }

    @Test
    public void anUnreachableGatewayEndsThePaymentAsNotPaid() throws Exception {
        // Nothing is taken to listen on loopback port 1, so the payment call fails.
        PagSegUtil.GATEWAY.setProperty("gateway", "http://127.0.0.1:1");
        toPaymentForm();
        steps("4111111111111111", null, "ANA LIMA", "123");
        assertFalse(step(4).checkout.isSelected());
    }

    /** Step 2 done with the wallet app installed, and another app that declares its action: the request it is handed. */
    private ShadowActivity.IntentForResult walletRequest() throws Exception {
        toStepTwo();
        // Two apps answer the wallet action, so the request must name the wallet package and not
        // reach the other app.
        for (String app : new String[] {"br.com.obnelia.ps.wallet", "com.example.other"}) {
            ComponentName pay = new ComponentName(app, app + ".PayActivity");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(pay);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(pay,
                    new IntentFilter("br.com.obnelia.ps.wallet.intent.APPTOAPP"));
        }
        address("Rua Augusta", "01310100");
        // The checkout starts the wallet for a result instead of opening the card form.
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void walletAnswers(ShadowActivity.IntentForResult pay, String response) {
        // The wallet's answer echoes the request JSON and adds its response JSON, returned as
        // RESULT_OK.
        shadowOf(activity).receiveResult(pay.intent, Activity.RESULT_OK, new Intent()
                .putExtra("requestJSON", pay.intent.getStringExtra("requestJSON")).putExtra("responseJSON", response));
    }

    @Test
    public void aWalletAppsPaidResultReachesTheListener() throws Exception {
        ShadowActivity.IntentForResult pay = walletRequest();
        assertEquals("br.com.obnelia.ps.wallet", pay.intent.getPackage());
        // BigDecimal equality also compares scale, so the amount must be exactly 49.90 with two
        // decimals.
        assertEquals(new BigDecimal("49.90"), pay.intent.getSerializableExtra("amount"));
        assertNull(paymentForm());
        // An OK status with a finalized payment result.
        walletAnswers(pay, "{\"operationResult\":{\"status\":\"OK\",\"message\":\"Pago.\"},"
                + "\"paymentResult\":{\"code\":\"W-1\",\"statusId\":2,\"finalized\":true}}");
        assertTrue(step(4).checkout.isSelected());
        assertEquals("Finish", text(R.id.upurchase_button_step_4_finish));
    }

    @Test
    public void aWalletAppsErrorReplyWithoutAPaymentResultEndsAsNotPaid() throws Exception {
        // An ERROR status and no paymentResult at all.
        walletAnswers(walletRequest(), "{\"operationResult\":{\"status\":\"ERROR\",\"message\":\"Recusado.\"}}");
        assertFalse(step(4).checkout.isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upurchase_button_step_4_try_again).getVisibility());
    }

    @Test
    public void aFormOpenedWithoutASessionFetchesItForTheCardLookupAndPaysWithoutLoggingTheExchange() throws Exception {
        // The form opens while the gateway is unreachable, so it gets no session.
        PagSegUtil.GATEWAY.setProperty("gateway", "http://127.0.0.1:1");
        toPaymentForm();
        AppRun.run(500);
        // The gateway is set back before the card is typed, so the card lookup fetches the missing
        // session.
        restoreGateway();
        BusinessContext business = (BusinessContext) paymentForm().getArguments().getSerializable("business");
        assertNull(business.getDfSessionToken());
        EditText card = formView(EditText.class);
        card.setText("4111111111111111");
        until(() -> card.getCompoundDrawables()[2] != null);
        steps(null, null, "ANA LIMA", "123");
        until(() -> StandInServer.received("payments").size() == 1);
        assertFalse(step(4).checkout.isSelected());
        // No log lines under the AQuery tag come from the exchange with the gateway.
        assertTrue(ShadowLog.getLogsForTag("AQuery").isEmpty());
    }

    @Test
    public void aRecreatedFormKeepsNoCardNumberAndAsksForItFirst() throws Exception {
        toPaymentForm();
        card("4111111111111111");
        // The cast selects the varargs form with one null element, so the card step is passed
        // without typing anything.
        steps((String) null);
        assertEquals("Data de expiração:", label());
        controller.recreate();
        activity = controller.get();
        until(() -> paymentForm() != null && paymentForm().getView() != null);
        assertEquals("Número do cartão:", label());
        assertEquals("", formView(EditText.class).getText().toString());
    }

    @Test
    public void theFormAsksOnlyForTheBuyerDataTheRequestLacks() {
        Checkout checkout = new Checkout();
        // Filters the steps against a request that already has the buyer's email.
        checkout.filterSteps(new PagSeguroRequest().withBuyerEmail("ana@example.com"));
        assertNull(checkout.getStepByInfo(StepInfo.EMAIL));
        assertNotNull(checkout.getStepByInfo(StepInfo.PHONENUMBER));
    }

    @Test
    public void theDeviceIdKeepsTheImeiHashInItsUpperHalf() {
        ShadowBuild.setHardware("ranchu");
        ShadowBuild.setModel("Pixel 7"); // both hashes negative
        Application app = RuntimeEnvironment.getApplication();
        // Granted so that the library may read the device id set below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("490154203237518");
        // %08x prints an int as the eight hex digits of its 32-bit pattern, negative values
        // included, so the id's first eight characters must be the IMEI's String.hashCode.
        assertEquals(String.format("%08x", "490154203237518".hashCode()), PagSegUtil.calculateDeviceId(app).substring(0, 8));
    }
}
