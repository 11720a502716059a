/*
 * Runs a product purchase in steps: step 1 collects the customer's contact data, step 2 the
 * delivery address, and step 4 shows the payment outcome. The fragment renders one step, chosen by
 * its step field, and onActivityCreated binds only that step's form. Submitting a step copies the
 * inputs into the shared Product checkout, checks for blanks and posts them to the server. The
 * JSON callbacks then either put the server's field errors on the inputs or move on by calling
 * config.startSection with the next step number and the same checkout. After step 2 the PagSeguro
 * library takes the payment, and its listener opens step 4.
 */
package mobi.jalvato.android.checkout;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.obnelia.ps.library.PagSeguro;
import br.com.obnelia.ps.library.PagSeguro.Environment;
import br.com.obnelia.ps.library.PagSeguro.PagSeguroListener;
import br.com.obnelia.ps.library.PagSeguroRequest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import mobi.jalvato.android.app.MaskTextWatcher;
import mobi.jalvato.android.app.ProgressFragment;
import mobi.jalvato.android.cache.ImageLoader;
import mobi.jalvato.android.core.AdUnit;
import mobi.jalvato.android.core.FeedItem;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.core.UniversoManager;
import mobi.jalvato.android.u1096212.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CheckoutFragment extends ProgressFragment {
	
	/**
	 * Purchase state shared across steps: customer fields from step 1, the address from step 2,
	 * then the sale id, price, seller data, payment credentials and the payment-success flag set
	 * by the callbacks. It is saved in the instance state so it survives re-creation.
	 */
	Product checkout;
	/**
	 * Position of the product in its list. Its low bit goes to UCell.create, and the full value is
	 * passed to every startSection call.
	 */
	protected int cellIndex;

	/* Configuration variables */
	protected int step;
	/**
	 * Page loader that supplies the base URL, startSection and reload. It is not saved in the
	 * Bundle, so onActivityCreated looks it up again by pageIndex when it is null.
	 */
	protected ItemLoader config;
	/**
	 * Item being bought; it supplies the thumbnail, title, cell layout and product id.
	 */
	protected FeedItem product;
	/**
	 * Inflated by onCreateView. containerId and itemCellId are looked up through the activity once
	 * this layout is attached.
	 */
	protected int layoutId = R.layout.upurchase_checkout;
	protected int containerId = R.id.upurchase_main_linear_layout;
	protected int itemCellId = R.id.upurchase_item_cell;
	
	// Customer information
	protected EditText nameInput;
	/**
	 * The phone and document inputs get masks in setupStepOne. Like nameInput and emailInput, they
	 * are bound only by that method and stay null while another step is shown.
	 */
	protected EditText phoneInput;
	protected EditText emailInput;
	protected EditText documentNumberInput;
  
	// delivery information
	protected EditText streetInput;
	/**
	 * Bound only by setupStepTwo, so these inputs are null in a fragment that shows step 1 or step
	 * 4.
	 */
	protected EditText numberInput;
	protected EditText complementInput;
	protected EditText zipCodeInput;
	
	/** Used by the framework when it re-creates the fragment; onCreate restores the state. */
	public CheckoutFragment() {
	}

	/**
	 * Entry constructor. At step 1 it starts a fresh Product and ignores the checkout argument;
	 * later steps keep the instance passed in, so earlier data travels forward. pageIndex is
	 * copied from config so the loader can be found again after re-creation.
	 */
	public CheckoutFragment(ItemLoader config, FeedItem product, int cellIndex, Product checkout, int step) {
		this.config = config;
		pageIndex = config.getPageIndex();
		this.product = product;
		this.cellIndex = cellIndex;
		this.step = step;
		if(step == 1) { // we are in the begin of the checkout
			this.checkout = new Product();
		}
		else {
			this.checkout = checkout;
		}
	}
	
	/**
	 * Loads the product thumbnail scaled to UCell's thumbnail size, builds a cell from the
	 * product's own layout and appends it to the item cell container. Each call adds a new view
	 * rather than replacing one. The expression cellIndex & 1 keeps only the low bit, so an index
	 * of 5 gives 1 and an index of 4 gives 0.
	 */
	private void addProductCell(Activity activity) {
		LinearLayout container = (LinearLayout)activity.findViewById(itemCellId);
		int maxWidth = UCell.thumbWidth();
		int maxHeight = UCell.thumbHeight();
		final Bitmap cellThumb = ImageLoader.loadScaledBitmap(
				product.getThumb(),
				maxWidth,
				maxHeight,
				2);
		// Setup the product cell
		UCell productCell = UCell.create(
				activity,
				container,
				product.getLayout(),
				cellIndex & 1);
		productCell.bind(
				product,
				cellIndex,
				cellThumb,
				maxHeight);
		container.addView(productCell);
	}
	
	/**
	 * Hides the step 1 and step 2 forms, then makes the requested form visible. Any number other
	 * than 1, 2 or 4 only hides.
	 */
	private void showStep(Activity activity, int step) {
		LinearLayout stepLayout1 = (LinearLayout) activity.findViewById(R.id.upurchase_first_step_form);
		LinearLayout stepLayout2 = (LinearLayout) activity.findViewById(R.id.upurchase_second_step_form);
		LinearLayout stepLayout4 = (LinearLayout) activity.findViewById(R.id.upurchase_fourth_step_form);
		
		stepLayout1.setVisibility(View.GONE);
		stepLayout2.setVisibility(View.GONE);
		
		if(step == 1) {
			stepLayout1.setVisibility(View.VISIBLE);
		}
		else if(step == 2){
			stepLayout2.setVisibility(View.VISIBLE);
		}
		else if(step == 4) {
			stepLayout4.setVisibility(View.VISIBLE);
		}
	}
	
	
	
	/**
	 * Checks the values already copied into checkout, not the EditTexts, so the submit methods
	 * must set those values first. Each blank field gets its own error marker, so the user sees
	 * all of them at once. The last field of each step returns false directly because no check
	 * follows it. Only emptiness is tested, so a single space passes. The step 2 complement is not
	 * checked, and any step other than 1 or 2 fails.
	 */
	private boolean validateStep(int step) {
		boolean success = true;
		CharSequence error = getResources().getText(R.string.error_blank_field);
		if(step == 1) {
			if(checkout.getCustomerName().isEmpty()) {
				nameInput.setError(error);
				success = false;		
			}
			if(checkout.getPhone().isEmpty()) {
				phoneInput.setError(error);
				success = false;

			}
			if(checkout.getEmail().isEmpty()) {
				emailInput.setError(error);
				success = false;
			}
			if(checkout.getDocumentNumber().isEmpty()) {
				documentNumberInput.setError(error);
				return false;
			}
			
		}
		else if(step == 2) {
			if(checkout.getStreet().isEmpty()) {
				streetInput.setError(error);
				success = false;		
			}
			if(checkout.getStreetNumber().isEmpty()) {
				numberInput.setError(error);
				success = false;		
			}
			if(checkout.getZipCode().isEmpty()) {
				zipCodeInput.setError(error);
				return false;
			}
			
		}
		else {
			return false;
		}
		return success;
	}
	
	/**
	 * Shows the customer form, styles its texts and inputs with the current AdUnit, adds the
	 * product cell and wires the button to submitCustomer. It finds views through
	 * activity.findViewById, so it works only after the inflated layout is in the activity's
	 * hierarchy; that is why onActivityCreated calls it.
	 */
	private void setupStepOne() {
		Activity activity = getActivity();
		final AdUnit adUnit = UniversoManager.peekInstance().getAdUnit();
		showStep(activity, 1);
		TextView step1Counter = (TextView) activity.findViewById(R.id.upurchase_text_step_1_counter);
		UCell.setStyledText(step1Counter, adUnit, 1, step1Counter.getText());
		TextView step1Explanation = (TextView) activity.findViewById(R.id.upurchase_text_step_1_explanation);
		UCell.setStyledText(step1Explanation, adUnit, 1, step1Explanation.getText());
		addProductCell(activity);
		nameInput = (EditText) activity.findViewById(R.id.upurchase_edit_text_name);
		phoneInput = (EditText) activity.findViewById(R.id.upurchase_edit_text_phone);
		emailInput = (EditText) activity.findViewById(R.id.upurchase_edit_text_email);
		documentNumberInput = (EditText) activity.findViewById(R.id.upurchase_edit_text_document_number);

		UCell.styleInput(nameInput, adUnit, 1);
		UCell.styleInput(phoneInput, adUnit, 1);
		UCell.styleInput(emailInput, adUnit, 1);
		UCell.styleInput(documentNumberInput, adUnit, 1);

		// The submit methods strip every non-digit from these values before sending, so a phone
		// typed as (11)98765-4321 is sent as 11987654321.
		phoneInput.addTextChangedListener(new MaskTextWatcher("(##)#####-####"));
		documentNumberInput.addTextChangedListener(new MaskTextWatcher("###.###.###-##"));

		Button step1Button = (Button) activity.findViewById(R.id.upurchase_button_step_1);
		UCell.setStyledText(step1Button, adUnit, 6, null);
		step1Button.setOnClickListener(new FirstStepClickListener(this));
	}
	
	/**
	 * Follows the same pattern as setupStepOne for the address form; its button leads to
	 * submitSale.
	 */
	private void setupStepTwo() {
		Activity activity = getActivity();
		final AdUnit adUnit = UniversoManager.peekInstance().getAdUnit();
		showStep(activity, 2);
		TextView step2Counter = (TextView) activity.findViewById(R.id.upurchase_text_step_2_counter);
		UCell.setStyledText(step2Counter, adUnit, 1, step2Counter.getText());
		TextView step2Explanation = (TextView) activity.findViewById(R.id.upurchase_text_step_2_explanation);
		UCell.setStyledText(step2Explanation, adUnit, 1, step2Explanation.getText());
		addProductCell(activity);
		
		streetInput = (EditText) activity.findViewById(R.id.upurchase_edit_text_street);
		numberInput = (EditText) activity.findViewById(R.id.upurchase_edit_text_number);
		complementInput = (EditText) activity.findViewById(R.id.upurchase_edit_text_complement);
		zipCodeInput = (EditText) activity.findViewById(R.id.upurchase_edit_text_zip_code);

		UCell.styleInput(streetInput, adUnit, 1);
		UCell.styleInput(numberInput, adUnit, 1);
		UCell.styleInput(complementInput, adUnit, 1);
		UCell.styleInput(zipCodeInput, adUnit, 1);

		// The zip code is sent with non-digits removed, so 12.345-678 becomes 12345678.
		zipCodeInput.addTextChangedListener(new MaskTextWatcher("##.###-###"));

		Button step2Button = (Button) activity.findViewById(R.id.upurchase_button_step_2);
		UCell.setStyledText(step2Button, adUnit, 6, null);
		step2Button.setOnClickListener(new SecondStepClickListener(this));
	}
	
	/**
	 * Puts the first message of each server error array on the matching input for the given step.
	 * A key missing from errors, an empty array or an unbound input throws inside its own try and
	 * is swallowed, so one absent field never stops the rest. Steps other than 1 and 2 do nothing.
	 */
	public void showErrors(int step, JSONObject errors) {
		if(step == 1) {
			try {
				JSONArray nameError = errors.getJSONArray("name");
				nameInput.setError(nameError.get(0).toString());
			}
			catch (Exception e) {
				
			}
			
			try {
				JSONArray phoneError = errors.getJSONArray("customer_contacts.contact_value");
				phoneInput.setError(phoneError.get(0).toString());
			}
			catch (Exception e) {
				
			}
			
			try {
				JSONArray emailError = errors.getJSONArray("email");
				emailInput.setError(emailError.get(0).toString());
			}
			catch (Exception e) {
				
			}
			
			try {
				JSONArray documentNumberError = errors.getJSONArray("document_number");
				documentNumberInput.setError(documentNumberError.get(0).toString());
			}
			catch (Exception e) {
				
			}
		}
		else if(step == 2) {
			try {
				JSONArray streetError = errors.getJSONArray("customer_address.street");
				streetInput.setError(streetError.get(0).toString());
			}
			catch (Exception e) {
				
			}
			
			try {
				JSONArray numberError = errors.getJSONArray("customer_address.number");
				numberInput.setError(numberError.get(0).toString());
			}
			catch (Exception e) {
				
			}
			
			try {
				JSONArray complementError = errors.getJSONArray("customer_address.complement");
				complementInput.setError(complementError.get(0).toString());
			}
			catch (Exception e) {
				
			}
			
			try {
				JSONArray zipCodeError = errors.getJSONArray("customer_address.zip_code");
				zipCodeInput.setError(zipCodeError.get(0).toString());
			}
			catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Shows the payment outcome, using checkout.isSelected() as the success flag set by
	 * PagSeguroResultListener. On success it lists the product title, formatted price and seller
	 * details with a confirm icon. On failure it shows the product cell and a failure text,
	 * relabels the finish button as cancel, and reveals a retry button that runs
	 * startPagSeguroPayment again with the same checkout. In both cases the finish button calls
	 * finishCheckout.
	 */
	private void setupStepFour() {
		Activity activity = getActivity();
		final AdUnit adUnit = UniversoManager.peekInstance().getAdUnit();
		showStep(activity, 4);
		Button paymentRetryButton = (Button) activity.findViewById(R.id.upurchase_button_step_4_try_again);
		Button finishButton = (Button) activity.findViewById(R.id.upurchase_button_step_4_finish);
		ImageView paymentImageStatus = (ImageView) activity.findViewById(R.id.upurchase_image_step_4_payment_status);
		
		TextView step4Counter = (TextView) activity.findViewById(R.id.upurchase_text_step_4_counter);
		UCell.setStyledText(step4Counter, adUnit, 1, step4Counter.getText());
		
		TextView step4Status = (TextView) activity.findViewById(R.id.upurchase_text_step_4_payment_status);
		TextView step4ProductName = (TextView) activity.findViewById(R.id.upurchase_text_step_4_product_name);
		TextView step4ProductPrice = (TextView) activity.findViewById(R.id.upurchase_text_step_4_product_price);
		TextView step4SellerName = (TextView) activity.findViewById(R.id.upurchase_text_step_4_seller_name);
		TextView step4SellerEmail = (TextView) activity.findViewById(R.id.upurchase_text_step_4_seller_email);
		TextView step4SellerContact = (TextView) activity.findViewById(R.id.upurchase_text_step_4_seller_contact);

		if(checkout.isSelected()) {
			UCell.setStyledText(step4Status, adUnit, 1, activity.getString(R.string.text_step_4_payment_status_success));
			UCell.setStyledText(step4ProductName, adUnit, 1, product.getTitle());
			UCell.setStyledText(step4ProductPrice, adUnit, 1, checkout.getFormattedPrice());
			UCell.setStyledText(step4SellerName, adUnit, 1, activity.getString(R.string.text_step_4_seller_name) + ": " + checkout.getSellerName());
			UCell.setStyledText(step4SellerEmail, adUnit, 1, activity.getString(R.string.text_step_4_seller_email) + ": " + checkout.getSellerEmail());
			UCell.setStyledText(step4SellerContact, adUnit, 1, activity.getString(R.string.text_step_4_seller_contact));

			paymentImageStatus.setImageResource(R.drawable.ic_confirm);
			UCell.setStyledText(finishButton, adUnit, 6, activity.getString(R.string.button_step_4_finish));
			
		}
		else {
			addProductCell(activity);
			UCell.setStyledText(step4Status, adUnit, 1, activity.getString(R.string.text_step_4_payment_status_fail));
			UCell.setStyledText(finishButton, adUnit, 6, activity.getString(R.string.button_step_4_cancel));
			UCell.setStyledText(paymentRetryButton, adUnit, 6, activity.getString(R.string.button_step_4_try_again));
			paymentRetryButton.setOnClickListener(new PaymentRetryClickListener(this));
			paymentRetryButton.setVisibility(View.VISIBLE);
		}
		
		finishButton.setOnClickListener(new FinishClickListener(this));
	}
	
	/**
	 * Copies the step 1 inputs into checkout and validates them. Only when every field is filled
	 * does it turn on the loading state and post five pairs to customers/simple_login/. The phone
	 * and document are sent as digits only. CustomerCreateCallback handles the reply and turns
	 * loading off.
	 */
	final void submitCustomer() {
		checkout.setCustomerName(nameInput.getText().toString());
		checkout.setPhone(phoneInput.getText().toString());
		checkout.setEmail(emailInput.getText().toString());
		checkout.setDocumentNumber(documentNumberInput.getText().toString());
		
		if(validateStep(1)) {
			setLoading(true);
			List<NameValuePair> payload = new ArrayList<NameValuePair>(5);
			try {
				payload.add(new BasicNameValuePair("app_id", UniversoManager.peekInstance().getAppId().toString()));
				payload.add(new BasicNameValuePair("name", checkout.getCustomerName()));
				payload.add(new BasicNameValuePair("contact_value", checkout.getPhone().replaceAll("\\D", "")));
				payload.add(new BasicNameValuePair("email", checkout.getEmail()));
				payload.add(new BasicNameValuePair("document_number", checkout.getDocumentNumber().replaceAll("\\D", "")));
			}
			catch (Exception e) {
				payload = null;
			}
			CustomerCreateCallback customerCallback = new CustomerCreateCallback(this);
			UniversoManager.peekInstance().requestJson(0, config.baseUrl + "customers/simple_login/", null, 2, customerCallback, payload);
		}
		
	}
	
	/**
	 * Copies the address inputs into checkout and, once they pass validation, posts nine pairs to
	 * sales/new_single_simple. Besides the address, it resends the step 1 name, email and
	 * document, plus the customer and product ids set by CustomerCreateCallback, so checkout must
	 * have come through step 1. SaleCreateCallback handles the reply and starts the payment.
	 */
	final void submitSale() {
		checkout.setStreet(streetInput.getText().toString());
		checkout.setStreetNumber(numberInput.getText().toString());
		checkout.setComplement(complementInput.getText().toString());
		checkout.setZipCode(zipCodeInput.getText().toString());
		
		if(validateStep(2)) {
			setLoading(true);
			List<NameValuePair> payload = new ArrayList<NameValuePair>(9);
			try {
				payload.add(new BasicNameValuePair("street", checkout.getStreet()));
				payload.add(new BasicNameValuePair("number", checkout.getStreetNumber()));
				payload.add(new BasicNameValuePair("complement", checkout.getComplement()));
				payload.add(new BasicNameValuePair("zip_code", checkout.getZipCode().replaceAll("\\D", "")));
				payload.add(new BasicNameValuePair("customer_email", checkout.getEmail()));
				payload.add(new BasicNameValuePair("customer_name", checkout.getCustomerName()));
				payload.add(new BasicNameValuePair("customer_document_number", checkout.getDocumentNumber().replaceAll("\\D", "")));
				payload.add(new BasicNameValuePair("product_id", checkout.getProductId()));
				payload.add(new BasicNameValuePair("customer_id", checkout.getCustomerId()));
			}
			catch (Exception e) {
				payload = null;
			}
			SaleCreateCallback saleCallback = new SaleCreateCallback(this);
			UniversoManager.peekInstance().requestJson(0, config.baseUrl + "sales/new_single_simple", null, 2, saleCallback, payload);
		}
	}
	
	/**
	 * Ends the flow by reloading the page through config. The step 4 button reaches it under both
	 * its finish and cancel labels.
	 */
	final void finishCheckout() {
		config.reload(getMainActivity());
	}
	
	/**
	 * Applies the AdUnit cell style to the main container. It runs after whichever step setup ran,
	 * including for step numbers that have no form.
	 */
	private void setupCells() {
		LinearLayout container = (LinearLayout)getActivity().findViewById(containerId);
		UCell.applyCellStyle(container, UniversoManager.peekInstance().getAdUnit(), 1, 1);
	}
	
	/**
	 * Builds a single-item PagSeguro request from checkout. It uses quantity 1, the price parsed
	 * from the total_price string into a BigDecimal, the seller and buyer emails, the digits-only
	 * CPF and phone, and the three credentials set by SaleCreateCallback. It targets the
	 * production environment, hosts the payment UI in R.id.container, and sends the result to
	 * PagSeguroResultListener. Any exception, such as a price that BigDecimal cannot parse, is
	 * only logged, and the screen stays as it is.
	 */
	final void startPagSeguroPayment() {
		try {
			PagSeguroRequest request = new PagSeguroRequest();
			request.withNewItem(product.getTitle(), (double)1 , new BigDecimal(checkout.getPrice()));
			request.withVendorEmail(checkout.getSellerEmail()); // email do vendedor
			request.withBuyerEmail(checkout.getEmail()); // email do comprador
			request.withBuyerCPF(checkout.getDocumentNumber().replaceAll("\\D", "")); // CPF do comprador
			request.withBuyerCellphoneNumber(checkout.getPhone().replaceAll("\\D", ""));
			// The reference code is T followed by the sale id, so sale 57 gives T57.
			request.withReferenceCode("T" + checkout.getId());
			request.withEnvironment(Environment.PRODUCTION);
			request.withAuthorization(checkout.getAppId(), checkout.getAppKey(), checkout.getAuthToken());
			PagSeguroListener listener = new PagSeguroResultListener(this);
			PagSeguro.pay(request, getActivity(), R.id.container, listener);
		} catch (Exception ex) {
			Log.w("Debugg", "Houston, we have a problem");
			Log.w("Debugg", ex);
		}
	}
	
	/**
	 * Restores the step, cell index, product and checkout under the same keys that
	 * onSaveInstanceState writes. config is not among them and is recovered later in
	 * onActivityCreated. With no saved state, the constructor's values stand.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		underConstructionRes = 0;
		if (savedInstanceState != null) {
			step = savedInstanceState.getInt("step");
			cellIndex = savedInstanceState.getInt("cellIndex");
			product = (FeedItem) savedInstanceState.getSerializable("item");
			checkout = (Product) savedInstanceState.getSerializable("checkout");
		}
	}

	/**
	 * putSerializable requires FeedItem and Product to stay Serializable; without that, state
	 * saving and re-creation stop working.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("step", step);
		outState.putInt("cellIndex", cellIndex);
		outState.putSerializable("item", product);
		outState.putSerializable("checkout", checkout);
	}

	/**
	 * Runs once the layout is attached, so the setup methods can find views through the activity.
	 * It first recovers config when the no-argument constructor was used, then builds only the
	 * current step's form. Any other step number gets no form before setupCells styles the
	 * container.
	 */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (config == null) {
			config = ItemLoader.getById(pageIndex);
		}
		if(step == 1) {
			setupStepOne();
		}
		else if(step == 2){
			setupStepTwo();
		}
		else if(step == 4) {
			setupStepFour();
		}
		setupCells();
		
	}

	/* Overriding basic methods */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(layoutId, container, false);
	}
}
