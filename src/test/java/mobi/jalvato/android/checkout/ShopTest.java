package mobi.jalvato.android.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.obnelia.ps.library.PagSeguro;
import br.com.obnelia.ps.library.PagSeguroRequest;
import br.com.obnelia.ps.library.PagSeguroResponse;
import br.com.obnelia.ps.library.api.vo.PaymentResponseVO;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mobi.jalvato.android.AppRun;
import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.u1096212.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** The "Shop" page (feed 105: a header, the bag for sale, a poster not for sale, a header, ten books). */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /** The payment gateway's calls wait here for ever: paying is issue 10, these tests only see its form open. */
    private static ServerSocket gateway;

    private ActivityController<UMainActivity> controller;
    private UMainActivity activity;

    @Before
    public void holdGatewayCalls() throws Exception {
        if (gateway == null) {
            gateway = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(gateway.getLocalPort()));
    }

    @After
    public void releaseProxy() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppRun.run(100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private Fragment body() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frag_body);
    }

    private <T extends Fragment> T shown(Class<T> type) throws InterruptedException {
        until(() -> type.isInstance(body()) && body().getView() != null);
        return type.cast(body());
    }

    private CheckoutFragment step(int step) throws InterruptedException {
        until(() -> body() instanceof CheckoutFragment && ((CheckoutFragment) body()).step == step
                && body().getView() != null);
        return (CheckoutFragment) body();
    }

    private ItemListFragment openShop() throws Exception {
        activity = controller.get();
        ((ListView) activity.findViewById(R.id.mm_body)).performItemClick(null, 4, 4);
        ItemListFragment list = shown(ItemListFragment.class);
        until(() -> list.totalCount > 0);
        return list;
    }

    private MediaDetailFragment openItem(int row) throws Exception {
        controller = AppRun.start(300);
        ((ListView) openShop().getView().findViewById(R.id.prime)).performItemClick(null, row, row);
        MediaDetailFragment detail = shown(MediaDetailFragment.class);
        until(() -> detail.pager != null && page(detail, 0) != null);
        return detail;
    }

    private static View page(MediaDetailFragment detail, int position) {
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
        type(R.id.upurchase_edit_text_name, "Ana Lima");
        type(R.id.upurchase_edit_text_phone, phone);
        type(R.id.upurchase_edit_text_email, email);
        type(R.id.upurchase_edit_text_document_number, cpf);
        activity.findViewById(R.id.upurchase_button_step_1).performClick();
    }

    private void address(String street, String zip) {
        type(R.id.upurchase_edit_text_street, street);
        type(R.id.upurchase_edit_text_number, "100");
        type(R.id.upurchase_edit_text_zip_code, zip);
        activity.findViewById(R.id.upurchase_button_step_2).performClick();
    }

    /** Presses Buy on the bag (list row 1, after a header). */
    private CheckoutFragment buyBag() throws Exception {
        page(openItem(1), 0).findViewById(R.id.ucell_action_button).performClick();
        return step(1);
    }

    /** Buys the bag up to step 2. */
    private void toStepTwo() throws Exception {
        buyBag();
        customer("11987654321", "ana@example.com", "52998224725");
        step(2);
    }

    private Fragment paymentForm() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Ends the payment as the library's flow does: its form goes, then the checkout's listener hears. */
    private void paymentEnds(boolean paid) {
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
        until(() -> ((ImageView) rows.getChildAt(1).findViewById(R.id.ucell_image)).getDrawable() instanceof BitmapDrawable);

        rows.performItemClick(null, 10, 10);
        until(() -> list.totalCount == 14);
        assertEquals(0, rows.getFooterViewsCount());
    }

    @Test
    public void aSingleItemOpensDirectly() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        JSONObject def = AppRun.definition();
        def.getJSONArray("pages").getJSONObject(4).getJSONArray("moblets").getJSONObject(0)
                .getJSONObject("instance").put("id", 155);
        StandInServer.setAppDef(def.toString());
        AppRun.storeDefinition(def);
        controller = AppRun.restart(300);
        activity = controller.get();
        ((ListView) activity.findViewById(R.id.mm_body)).performItemClick(null, 4, 4);

        MediaDetailFragment detail = shown(MediaDetailFragment.class);
        assertEquals("Gift card", detail.pages.get(0).getTitle());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void detailShowsBuyForItemsOnSaleAndSharesTheItem() throws Exception {
        MediaDetailFragment detail = openItem(1);
        assertEquals("Canvas bag", ((TextView) page(detail, 0).findViewById(R.id.ucell_title)).getText().toString());
        assertEquals(View.VISIBLE, page(detail, 0).findViewById(R.id.ucell_action_button).getVisibility());
        until(() -> page(detail, 1) != null);
        assertEquals(View.GONE, page(detail, 1).findViewById(R.id.ucell_action_button).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.ab_share);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://127.0.0.1:47130/shop/501", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stepOneMasksAndChecksTheCustomerFields() throws Exception {
        buyBag();
        assertEquals("Canvas bag", ((TextView) activity.findViewById(R.id.upurchase_item_cell)
                .findViewById(R.id.ucell_title)).getText().toString());

        customer("", "", "");
        String blank = activity.getString(R.string.error_blank_field);
        assertNull(error(R.id.upurchase_edit_text_name));
        assertEquals(blank, error(R.id.upurchase_edit_text_phone));
        assertEquals(blank, error(R.id.upurchase_edit_text_email));
        assertEquals(blank, error(R.id.upurchase_edit_text_document_number));

        customer("1198765", "ana@example", "52998224724");
        until(() -> error(R.id.upurchase_edit_text_phone) != null
                && !error(R.id.upurchase_edit_text_phone).toString().equals(blank));
        assertEquals("(11)98765-", text(R.id.upurchase_edit_text_phone));
        assertEquals("529.982.247-24", text(R.id.upurchase_edit_text_document_number));
        assertEquals("is invalid", error(R.id.upurchase_edit_text_email).toString());
        assertEquals("is invalid", error(R.id.upurchase_edit_text_document_number).toString());

        customer("11987654321", "ana@example.com", "52998224725");
        assertEquals("1", step(2).checkout.getNotes());
    }

    @Test
    public void restoredStepTwoChecksTheAddressThenCreatesTheSaleAndStartsThePayment() throws Exception {
        toStepTwo();
        controller.recreate();
        activity = controller.get();
        step(2);

        address("", "01310");
        assertEquals(activity.getString(R.string.error_blank_field), error(R.id.upurchase_edit_text_street));
        address("Rua Augusta", "01310");
        until(() -> error(R.id.upurchase_edit_text_zip_code) != null);
        assertEquals("01.310", text(R.id.upurchase_edit_text_zip_code));

        address("Rua Augusta", "01310100");
        until(() -> paymentForm() != null);
        List<Map<String, String>> sales = StandInServer.received("sales");
        assertEquals("501", sales.get(0).get("product_id"));
        assertEquals("01310100", sales.get(0).get("zip_code"));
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

        activity.findViewById(R.id.upurchase_button_step_4_try_again).performClick();
        until(() -> paymentForm() != null);
        paymentEnds(true);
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
        assertTrue(ItemLoader.getById(4) != failed.config);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
