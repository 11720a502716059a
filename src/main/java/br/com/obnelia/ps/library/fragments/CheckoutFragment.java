/*
 * Runs a card checkout as a series of steps, with every view built in code and one input shown at
 * a time. onCreateView reads the arguments into a FlowController and builds a Checkout whose
 * filtered steps decide which inputs exist. buildAllSteps creates and styles every input once, and
 * buildCurrentStep then toggles visibility as the user moves forward or back. Typing, keyboard
 * actions and the next button all go through validate against the current StepVO, and the last
 * step passes card, name, month, year and cvv to FlowController.pay. Field text other than the
 * card number and CVV, the Checkout and the BusinessContext are saved to and restored from the
 * instance-state Bundle.
 */
package br.com.obnelia.ps.library.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TextKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.obnelia.ps.library.PagSeguroRequest;
import br.com.obnelia.ps.library.config.Checkout;
import br.com.obnelia.ps.library.config.vo.StepInfo;
import br.com.obnelia.ps.library.config.vo.StepType;
import br.com.obnelia.ps.library.config.vo.StepVO;
import br.com.obnelia.ps.library.controller.BusinessContext;
import br.com.obnelia.ps.library.controller.CardBrandUpdaterController;
import br.com.obnelia.ps.library.controller.FlowController;
import br.com.obnelia.ps.library.util.PagSegUtil;
import br.com.obnelia.ps.library.util.StringUtils;
import br.com.obnelia.ps.library.widget.CPFEditText;
import br.com.obnelia.ps.library.widget.PhoneEditText;
import br.com.obnelia.ps.library.widget.datepicker.ScrollLayout;
import br.com.obnelia.ps.library.widget.datepicker.SliderContainer;

import java.util.Calendar;
import java.util.Date;

/**
 * Keeps one long-lived widget per step; steps are switched by visibility, so typed text survives
 * moving back and forth between steps.
 */
public class CheckoutFragment extends Fragment {

	private EditText card, name, cpf;
	/**
	 * month and year are created but never added to the layout; they only carry the picker
	 * selection to pay and through saved state.
	 */
	EditText month, year, expiration;
	private LinearLayout datePicker;
	private EditText email, phoneNumber, cvv;
	/**
	 * Pixel sizes for 1, 8, 10, 20, 50, 120 and 140 dp; they are zero until onCreateView fills
	 * them, so every drawable and padding helper must run after that point.
	 */
	private int dp1, dp8, dp10, dp20, dp50, dp120, dp140;
	/**
	 * Index order matches Calendar.MONTH, which is zero-based, so a Calendar month can be used
	 * directly as the picker value.
	 */
	private static final String[] MONTHS_OF_THE_YEAR = { "Jan", "Fev", "Mar", "Abr", "Mai", "Jun", "Jul", "Ago", "Set",
			"Out", "Nov", "Dez" };
	NumberPicker monthPicker;
	NumberPicker yearPicker;
	/**
	 * The input for the current step, or null on the EXPIRATION step, which uses pickers instead
	 * of typing; updateNextButtonStatus and validate both read it.
	 */
	private EditText currentEditText;
	/**
	 * onCreateView creates a Button here, but buildAllSteps replaces it with the instance that is
	 * actually placed in the layout.
	 */
	Button next;
	Checkout checkout;
	private TextView label;
	private transient BusinessContext businessContext;
	private transient PagSeguroRequest request;
	private transient FlowController flowController;
	private transient int pagSeguroContainer;
	private transient CardBrandUpdaterController cardBrandUpdaterController;

	/**
	 * Shared by every text input so that Enter or the IME Next/Go action advances exactly as the
	 * next button does, but only when the text passes validate.
	 */
	private TextView.OnEditorActionListener keyboardActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			// A hardware Enter arrives with a KeyEvent, while soft-keyboard actions may arrive
			// with a null event and only an actionId, so both forms are checked. Returning true
			// consumes the action; false lets the editor apply its default behaviour.
			if (((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
					|| actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO)
					&& CheckoutFragment.this.validate(v.getText(), checkout.getCurrentStep())) {
				proceedToNextStep();
				return true;
			}
			return false;
		}
	};

	/**
	 * Builds the whole screen once: a grey RelativeLayout holding an optional logo and a vertical
	 * column with the label, every step input, the expiration pickers and the next button. It
	 * reads the current step and several StepVOs, so checkout must already be started, and the dp
	 * fields and widgets must already exist.
	 */
	private View buildAllSteps() {

		RelativeLayout mainView = new RelativeLayout(getActivity());
		mainView.setBackgroundColor(0xFFF0F0F0);

		RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ImageView logoImage = new ImageView(getActivity());
		logoImage.setPadding(0, dp20, dp20, 0);
		// The logo is added only when the bitmap loads; a null bitmap just leaves the header
		// without it.
		Bitmap iconBitmap = PagSegUtil.getBitmapFromClasspath(getActivity(), "logo_header");
		if (iconBitmap != null) {
			logoImage.setImageBitmap(iconBitmap);
			mainView.addView(logoImage, logoLayoutParams);
		}

		LinearLayout.LayoutParams parentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		LinearLayout inflatedView = new LinearLayout(getActivity());

		inflatedView.setOrientation(LinearLayout.VERTICAL);

		inflatedView.setLayoutParams(parentLayoutParams);

		inflatedView.setPadding(dp20, dp20, dp20, dp20);
		inflatedView.setGravity(Gravity.CENTER_VERTICAL);

		// DUMMY VIEW
		View dummyView = new View(getActivity());
		// This zero-height spacer with weight 1 is paired with dummyView2 near the bottom, so
		// leftover height is split evenly above and below the inputs, centring them vertically.
		dummyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
		inflatedView.addView(dummyView);

		// Label
		label.setText(checkout.getCurrentStep().getLabel() + ":");
		label.setTypeface(PagSegUtil.getTypeface(getActivity(), "roboto_light"));
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		label.setTextColor(0xff666666);
		inflatedView.addView(label);

		// DUMMY VIEW LABEL
		View labelDummyView = new View(getActivity());
		labelDummyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, dp10));
		inflatedView.addView(labelDummyView);

		// NAME

		StepVO stepName = checkout.getStepByInfo(StepInfo.NAME);
		// NAME and CARD are read without a null check, unlike the later steps, so filterSteps must
		// always keep these two steps.
		name.setInputType(stepName.getType().getInputType());
		// The maximum length comes from the step configuration; the same pattern is used for card,
		// cvv and email.
		name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(stepName.getMax()) });
		name.setTypeface(PagSegUtil.getTypeface(getActivity(), "roboto_light"));
		// Setting a key listener also resets the editor's input type from that listener, so this
		// uppercase-letters listener decides what the keyboard accepts.
		name.setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.CHARACTERS));
		name.setPadding(dp10, dp10, dp10, dp10);
		name.setTextColor(0xff666666);
		name.setBackgroundDrawable(getEditTextBackground());
		name.setOnEditorActionListener(CheckoutFragment.this.keyboardActionListener);
		name.addTextChangedListener(CheckoutFragment.this.textChangedListener);
		inflatedView.addView(name);

		// CARD

		StepVO stepCard = checkout.getStepByInfo(StepInfo.CARD);
		// Starts with the "flag_visa" drawable on the right-hand side; the card field is later
		// registered with CardBrandUpdaterController.
		card.setCompoundDrawables(null, null,
				PagSegUtil.getDrawableFromClasspathWithIntrinsicBounds(getActivity(), "flag_visa"), null);
		card.setInputType(stepCard.getType().getInputType());
		card.setFilters(new InputFilter[] { new InputFilter.LengthFilter(stepCard.getMax()) });
		card.setTypeface(PagSegUtil.getTypeface(getActivity(), "roboto_light"));
		// Limits typed characters to the step type's allowed keys.
		card.setKeyListener(DigitsKeyListener.getInstance(stepCard.getType().getKeys()));
		card.setPadding(dp10, dp10, dp10, dp10);
		card.setTextColor(0xff666666);
		card.setBackgroundDrawable(getEditTextBackground());
		card.setOnEditorActionListener(CheckoutFragment.this.keyboardActionListener);
		card.addTextChangedListener(CheckoutFragment.this.textChangedListener);
		inflatedView.addView(card);

		// EXPIRATION

		expiration.setText("mm/yyyy");
		expiration.setTypeface(PagSegUtil.getTypeface(getActivity(), "roboto_light"));
		expiration.setPadding(dp10, dp10, dp10, dp10);
		expiration.setTextColor(0xff666666);
		expiration.setBackgroundDrawable(getEditTextBackground());
		expiration.setOnEditorActionListener(CheckoutFragment.this.keyboardActionListener);
		expiration.addTextChangedListener(CheckoutFragment.this.textChangedListener);
		expiration.setGravity(Gravity.CENTER);

		inflatedView.addView(expiration);

		// EXPIRATION DATE PICKER

		LinearLayout.LayoutParams datePickerParentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		datePicker.setLayoutParams(datePickerParentLayoutParams);
		datePicker.setOrientation(LinearLayout.HORIZONTAL);

		inflatedView.addView(datePicker);

		// Supplies the current month for the month picker's starting value.
		final Calendar calendarNow = (Calendar) Calendar.getInstance().clone();
		calendarNow.setTime(new Date());

		LinearLayout.LayoutParams datePickerLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		monthPicker.setLayoutParams(datePickerLayoutParam);
		// Displayed values are set before the range; NumberPicker needs the array to cover max -
		// min + 1 entries, here 12 entries for 0..11.
		monthPicker.setDisplayedValues(MONTHS_OF_THE_YEAR);
		monthPicker.setMinValue(0);
		monthPicker.setMaxValue(MONTHS_OF_THE_YEAR.length - 1);
		monthPicker.setValue(calendarNow.get(Calendar.MONTH));
		// Blocking descendant focus keeps the picker's inner text field from taking focus, so the
		// values can only be scrolled, not typed.
		monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		monthPicker.setGravity(Gravity.RIGHT);

		yearPicker.setLayoutParams(datePickerLayoutParam);
		// Index 0 is the current year, so setValue(0) below starts on this year; with 15 entries
		// the range is 0..14.
		yearPicker.setDisplayedValues(getYearsFromNow());
		yearPicker.setMinValue(0);
		yearPicker.setMaxValue(getYearsFromNow().length - 1);
		yearPicker.setValue(0);
		yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		final LinearLayout monthParent = new LinearLayout(getActivity());
		// Width 0 with weight 1 gives the month and year columns equal halves of the row.
		monthParent.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		monthParent.setGravity(Gravity.RIGHT);
		monthParent.setOrientation(LinearLayout.VERTICAL);
		datePicker.addView(monthParent);

		monthParent.addView(monthPicker);

		final LinearLayout yearParent = new LinearLayout(getActivity());
		yearParent.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		yearParent.setOrientation(LinearLayout.VERTICAL);

		datePicker.addView(yearParent);
		yearParent.addView(yearPicker);

		// Each picker gets its own listener instance, but both read both pickers, so a change to
		// either rewrites the full expiration value.
		monthPicker.setOnValueChangedListener(this.datePickerListener());
		yearPicker.setOnValueChangedListener(this.datePickerListener());
		// setValue does not call the listener, so the preset month and year are written here.
		this.datePickerListener().onValueChange(yearPicker, 0, 0);

		// CVV
		StepVO stepCvv = checkout.getStepByInfo(StepInfo.CVV);

		// CVV, CPF, email and phone number are optional: a widget is configured and added only
		// when filterSteps kept its step.
		if (stepCvv != null) {
			cvv.setInputType(stepCvv.getType().getInputType());
			cvv.setFilters(new InputFilter[] { new InputFilter.LengthFilter(stepCvv.getMax()) });
			cvv.setTypeface(PagSegUtil.getTypeface(getActivity(), "roboto_light"));
			// Masks the typed digits as they are shown.
			cvv.setTransformationMethod(PasswordTransformationMethod.getInstance());
			cvv.setPadding(dp10, dp10, dp10, dp10);
			cvv.setTextColor(0xff666666);
			cvv.setBackgroundDrawable(getEditTextBackground());
			cvv.setOnEditorActionListener(CheckoutFragment.this.keyboardActionListener);
			cvv.addTextChangedListener(CheckoutFragment.this.textChangedListener);
			inflatedView.addView(cvv);
		}

		// CPF
		StepVO stepCpf = checkout.getStepByInfo(StepInfo.CPF);

		if (stepCpf != null) {
			// No length filter is set here; the CPF and phone widgets are their own EditText
			// subclasses, and validate asks them directly whether the value is complete.
			cpf.setInputType(stepCpf.getType().getInputType());
			cpf.setTypeface(PagSegUtil.getTypeface(getActivity(), "roboto_light"));
			cpf.setPadding(dp10, dp10, dp10, dp10);
			cpf.setTextColor(0xff666666);
			cpf.setBackgroundDrawable(getEditTextBackground());
			cpf.setOnEditorActionListener(CheckoutFragment.this.keyboardActionListener);
			cpf.addTextChangedListener(CheckoutFragment.this.textChangedListener);
			inflatedView.addView(cpf);
		}

		// EMAIL
		StepVO stepEmail = checkout.getStepByInfo(StepInfo.EMAIL);

		if (stepEmail != null) {
			email.setInputType(stepEmail.getType().getInputType());
			email.setFilters(new InputFilter[] { new InputFilter.LengthFilter(stepEmail.getMax()) });
			email.setTypeface(PagSegUtil.getTypeface(getActivity(), "roboto_light"));
			email.setPadding(dp10, dp10, dp10, dp10);
			email.setTextColor(0xff666666);
			email.setBackgroundDrawable(getEditTextBackground());
			email.setOnEditorActionListener(CheckoutFragment.this.keyboardActionListener);
			email.addTextChangedListener(CheckoutFragment.this.textChangedListener);
			inflatedView.addView(email);
		}

		// PHONENUMBER
		StepVO stepPhoneNumber = checkout.getStepByInfo(StepInfo.PHONENUMBER);

		if (stepPhoneNumber != null) {
			phoneNumber.setTypeface(PagSegUtil.getTypeface(getActivity(), "roboto_light"));
			phoneNumber.setPadding(dp10, dp10, dp10, dp10);
			phoneNumber.setTextColor(0xff666666);
			phoneNumber.setBackgroundDrawable(getEditTextBackground());
			phoneNumber.setOnEditorActionListener(CheckoutFragment.this.keyboardActionListener);
			phoneNumber.addTextChangedListener(CheckoutFragment.this.textChangedListener);
			inflatedView.addView(phoneNumber);
		}

		// DUMMY VIEW
		View dummyView2 = new View(getActivity());
		dummyView2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
		inflatedView.addView(dummyView2);

		next = new Button(getActivity());
		// The label depends on whether another step follows; buildCurrentStep resets it each time
		// the step changes.
		next.setText(checkout.hasNextStep() ? "Próximo" : "Pagar");
		next.setTypeface(PagSegUtil.getTypeface(getActivity(), "roboto_light"));
		next.setBackgroundDrawable(this.getGreenButton());
		next.setTextColor(0xFFFFFFFF);
		// Starts disabled; buildCurrentStep and updateNextButtonStatus enable it once the current
		// input validates.
		next.setEnabled(false);
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				proceedToNextStep();
			}
		});

		inflatedView.addView(next);

		mainView.addView(inflatedView);

		return mainView;

	}

	/**
	 * Refreshes the button on each edit; its state is recomputed from currentEditText.
	 */
	private TextWatcher textChangedListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			CheckoutFragment.this.updateNextButtonStatus();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Shows only the widget for checkout's current step, points currentEditText at it and sets its
	 * keyboard action and label. Called after every step change and once after state is restored,
	 * so it must follow buildAllSteps.
	 */
	private void buildCurrentStep() {

		StepVO stepVO = checkout.getCurrentStep();
		label.setText(stepVO.getLabel() + ":");

		// Each widget becomes VISIBLE only when the step's info matches, and GONE otherwise, so it
		// takes no space.
		name.setVisibility(stepVO.getInfo() == StepInfo.NAME ? View.VISIBLE : View.GONE);
		card.setVisibility(stepVO.getInfo() == StepInfo.CARD ? View.VISIBLE : View.GONE);
		expiration.setVisibility(stepVO.getInfo() == StepInfo.EXPIRATION ? View.VISIBLE : View.GONE);
		datePicker.setVisibility(stepVO.getInfo() == StepInfo.EXPIRATION ? View.VISIBLE : View.GONE);
		cvv.setVisibility(stepVO.getInfo() == StepInfo.CVV ? View.VISIBLE : View.GONE);
		name.setVisibility(stepVO.getInfo() == StepInfo.NAME ? View.VISIBLE : View.GONE);
		phoneNumber.setVisibility(stepVO.getInfo() == StepInfo.PHONENUMBER ? View.VISIBLE : View.GONE);
		email.setVisibility(stepVO.getInfo() == StepInfo.EMAIL ? View.VISIBLE : View.GONE);
		cpf.setVisibility(stepVO.getInfo() == StepInfo.CPF ? View.VISIBLE : View.GONE);

		// Cleared first so the EXPIRATION step, or any step without a text input, leaves it null
		// and gets the keyboard hidden below.
		currentEditText = null;

		if (stepVO.getInfo() == StepInfo.NAME) {
			currentEditText = name;
		} else if (stepVO.getInfo() == StepInfo.CARD) {
			currentEditText = card;
		} else if (stepVO.getInfo() == StepInfo.CVV) {
			currentEditText = cvv;
		} else if (stepVO.getInfo() == StepInfo.EMAIL) {
			currentEditText = email;
		} else if (stepVO.getInfo() == StepInfo.PHONENUMBER) {
			currentEditText = phoneNumber;
		} else if (stepVO.getInfo() == StepInfo.CPF) {
			currentEditText = cpf;
		} else if (stepVO.getInfo() == StepInfo.EXPIRATION) {
		}

		if (currentEditText != null) {
			// Next on intermediate steps and Go on the last, matching the actions
			// keyboardActionListener accepts.
			currentEditText.setImeOptions(checkout.hasNextStep() ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_GO);
			currentEditText.setImeActionLabel(checkout.hasNextStep() ? "Próximo" : "Pagar",
					checkout.hasNextStep() ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_GO);

			next.setText(checkout.hasNextStep() ? "Próximo" : "Pagar");
			currentEditText.requestFocus();

			final EditText editText = currentEditText;
			// Posting with zero delay runs the keyboard request on a later pass of the UI message
			// loop, after the focus request above has been processed.
			currentEditText.postDelayed(new Runnable() {
				@Override
				public void run() {
					PagSegUtil.showKeyboard(getActivity(), editText);
				}
			}, 0);
		} else {
			// No text input on this step, so the keyboard is hidden; name is passed only as a view
			// from this window.
			PagSegUtil.hideKeyboard(getActivity(), name);
		}

		// Recomputes at once so the button reflects the new step's input, or is enabled for the
		// picker step.
		this.updateNextButtonStatus();
	}

	/**
	 * Builds the value-change listener for the expiration pickers. It ignores oldVal and newVal
	 * and reads both pickers, then writes the hidden month and year fields that pay uses. For
	 * example, a month value of 2 becomes "3" before padding with lpad, and a year index of 1
	 * picks the second entry of getYearsFromNow.
	 */
	private NumberPicker.OnValueChangeListener datePickerListener() {
		return new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				String monthValue = StringUtils.lpad("00", "" + (monthPicker.getValue() + 1));
				// The years list is rebuilt on every change, so the index maps to the current year
				// plus the index at that moment.
				String yearValue = CheckoutFragment.this.getYearsFromNow()[yearPicker.getValue()];
				month.setText(monthValue);
				year.setText(yearValue);
				expiration.setText(monthValue + " / " + yearValue);
				CheckoutFragment.this.updateNextButtonStatus();
			}
		};
	}

	/**
	 * Normal, unpressed variant of the two-colour button background.
	 */
	private Drawable getButtonBackground(int colorA, int colorB) {
		return this.getButtonBackground(colorA, colorB, false);
	}

	/**
	 * Builds a rounded 8dp background from two solid layers: each shader is a LinearGradient whose
	 * start and end colours match, so it paints one flat colour. When not reversed, the colorB
	 * layer is inset 1dp at left and top and the colorA layer 1dp at right and bottom on top of
	 * it, leaving a 1dp colorB strip along the right and bottom edges. Reversed, only the colorB
	 * layer is drawn.
	 */
	private Drawable getButtonBackground(final int colorA, final int colorB, boolean reverse) {
		RoundRectShape rr = new RoundRectShape(new float[] { dp8, dp8, dp8, dp8, dp8, dp8, dp8, dp8 }, null, null);
		ShapeDrawable sd = new ShapeDrawable(rr);
		sd.setShaderFactory(new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				return new LinearGradient(0, 0, 0, height, colorA,
						colorA, Shader.TileMode.REPEAT);
			}
		});

		ShapeDrawable otherSd = new ShapeDrawable(rr);
		otherSd.setShaderFactory(new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				return new LinearGradient(0, 0, 0, height, colorB,
						colorB, Shader.TileMode.REPEAT);
			}
		});

		LayerDrawable bgBorder = new LayerDrawable(reverse ? new Drawable[] { otherSd } : new Drawable[] { otherSd, sd });
		bgBorder.setLayerInset(0, dp1, dp1, 0, 0);
		if (!reverse) {
			bgBorder.setLayerInset(1, 0, 0, dp1, dp1);
		}
		return bgBorder;
	}

	/**
	 * Builds a 50dp-high row that centres the expiration field between two weight-1 spacers and
	 * fills it with the given calendar's month and year, for example "03 / " followed by the year.
	 * The two spacers share one LayoutParams instance because their settings are identical.
	 */
	private View getDisplayUpdatable(Context context, final Calendar calendarNow, final SliderContainer sliderContainer) {

		LinearLayout parentView = new LinearLayout(context);
		parentView.setOrientation(LinearLayout.HORIZONTAL);
		parentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, this.dp50));

		// DUMMY VIEW
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1);
		View dummyLeft = new View(context);
		dummyLeft.setLayoutParams(params);
		parentView.addView(dummyLeft);

		expiration.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		expiration.setText(StringUtils.lpad("00", "" + (calendarNow.get(Calendar.MONTH) + 1)) + " / "
				+ calendarNow.get(Calendar.YEAR));
		expiration.setTypeface(PagSegUtil.getTypeface(context, "roboto_light"));
		expiration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		expiration.setBackgroundDrawable(getEditTextBackground());
		expiration.setPadding(dp10, dp10, dp10, dp10);
		parentView.addView(expiration);

		// DUMMY VIEW
		View dummyRight = new View(context);
		dummyRight.setLayoutParams(params);
		parentView.addView(dummyRight);

		// Registers a time-change listener that does nothing with the new time.
		sliderContainer.setOnTimeChangeListener(new SliderContainer.OnTimeChangeListener() {
			@Override
			public void onTimeChange(Calendar time) {
			}
		});

		return parentView;
	}

	/**
	 * White rounded 8dp input background with a 1dp border colour above API 9. Older versions get
	 * a LayerDrawable instead: a white layer fills the bounds and a 0xFF666666 layer, inset 1dp on
	 * every side, is drawn over it.
	 */
	private Drawable getEditTextBackground() {
		Drawable background = null;

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
					new int[] { 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF });
			background = shape;
			shape.setCornerRadius(dp8);
			shape.setGradientType(android.graphics.drawable.GradientDrawable.LINEAR_GRADIENT);
			shape.setCornerRadii(new float[] { dp8, dp8, dp8, dp8, dp8, dp8, dp8, dp8 });
			shape.setGradientCenter(0f, 0f);
			shape.setStroke(dp1, 0xFFCCCCCC);
		} else {
			RoundRectShape rr = new RoundRectShape(new float[] { dp8, dp8, dp8, dp8, dp8, dp8, dp8, dp8 }, null, null);
			ShapeDrawable sd = new ShapeDrawable(rr);
			sd.setShaderFactory(new ShapeDrawable.ShaderFactory() {
				@Override
				public Shader resize(int width, int height) {
					return new LinearGradient(0, 0, 0, height, 0xFF666666,
							0xFF666666, Shader.TileMode.REPEAT);
				}
			});

			ShapeDrawable otherSd = new ShapeDrawable(rr);
			otherSd.setShaderFactory(new ShapeDrawable.ShaderFactory() {
				@Override
				public Shader resize(int width, int height) {
					return new LinearGradient(0, 0, 0, height, 0xFFFFFFFF,
							0xFFFFFFFF, Shader.TileMode.REPEAT);
				}
			});

			LayerDrawable layer = new LayerDrawable(new Drawable[] { otherSd, sd });
			layer.setLayerInset(0, 0, 0, 0, 0);
			layer.setLayerInset(1, dp1, dp1, dp1, dp1);
			background = layer;
		}
		return background;
	}

	/**
	 * Builds the background for the next button from three variants of getButtonBackground.
	 */
	private Drawable getGreenButton() {

		final Drawable enabled = this.getButtonBackground(Color.parseColor("#7FC342"), Color.parseColor("#4F9C3F"));
		final Drawable disabled = this.getButtonBackground(Color.parseColor("#217FC342"), Color.parseColor("#214F9C3F"));
		final Drawable pressed = this.getButtonBackground(Color.parseColor("#7FC342"), Color.parseColor("#4F9C3F"), true);

		// A StateListDrawable uses the first entry that matches, so pressed is tested first, then
		// not-enabled. The empty state set matches anything and must stay last.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, pressed);
		states.addState(new int[] { -android.R.attr.state_enabled }, disabled);
		states.addState(new int[] {}, enabled);
		return states;
	}

	/**
	 * Creates a month scroller labelled with the "%tB" format at 140dp wide, starting at
	 * calendarNow and bounded by the two calendars, all passed in milliseconds.
	 */
	private ScrollLayout getMonthScroller(Context context, final SliderContainer sliderContainer,
			final Calendar calendarNow, Calendar minCalendar, Calendar maxCalendar) {

		ScrollLayout monthLayout = new ScrollLayout(context,
				"br.com.obnelia.ps.library.widget.datepicker.labeler.MonthLabeler", "%tB", dp140,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		monthLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		monthLayout.setBackgroundDrawable(getScrollerBackground());
		monthLayout.setTime(calendarNow.getTimeInMillis());
		monthLayout.setMinTime(minCalendar.getTimeInMillis());
		monthLayout.setMaxTime(maxCalendar.getTimeInMillis());
		return monthLayout;
	}

	/**
	 * Stacks four rounded layers at full size in draw order topShadow, cell, imageMask, bottom, so
	 * each later layer paints over the earlier ones. In each two-colour gradient, the colours hold
	 * solid before 15% and after 85% of the height and blend in between.
	 */
	private Drawable getScrollerBackground() {
		RoundRectShape rr = new RoundRectShape(new float[] { dp8, dp8, dp8, dp8, dp8, dp8, dp8, dp8 }, null, null);
		ShapeDrawable bottom = new ShapeDrawable(rr);
		bottom.setShaderFactory(new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				return new LinearGradient(0, 0, 0, height, new int[] { 0xFFeaeaea, 0xFFd3d9d8 }, new float[] { 0.15f,
						0.85f }, Shader.TileMode.REPEAT);
			}
		});

		ShapeDrawable imageMask = new ShapeDrawable(rr);
		imageMask.setShaderFactory(new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				return new LinearGradient(0, 0, 0, height, new int[] { 0xFF000000, 0xFFFFFFFF }, new float[] {
						0.15f, 0.85f }, Shader.TileMode.REPEAT);
			}
		});

		ShapeDrawable cell = new ShapeDrawable(rr);
		cell.setShaderFactory(new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				return new LinearGradient(0, 0, 0, height, new int[] { 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF }, new float[] {
						0.25f, 0.5f, 0.75f }, Shader.TileMode.REPEAT);
			}
		});

		ShapeDrawable topShadow = new ShapeDrawable(rr);
		topShadow.setShaderFactory(new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				return new LinearGradient(0, 0, 0, height, new int[] { 0xFFFFFFFF, 0xFFeaeaea }, new float[] { 0.15f,
						0.85f }, Shader.TileMode.REPEAT);
			}
		});

		return new LayerDrawable(new Drawable[] { topShadow, cell, imageMask, bottom });
	}

	/**
	 * Same as getMonthScroller but uses the "%tY" format and a 120dp width.
	 */
	private ScrollLayout getYearScroller(Context context, final SliderContainer sliderContainer, final Calendar calendarNow,
			Calendar minCalendar, Calendar maxCalendar) {

		ScrollLayout yearLayout = new ScrollLayout(context,
				"br.com.obnelia.ps.library.widget.datepicker.labeler.YearLabeler", "%tY", dp120,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		yearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		yearLayout.setBackgroundDrawable(getScrollerBackground());
		yearLayout.setTime(calendarNow.getTimeInMillis());
		yearLayout.setMinTime(minCalendar.getTimeInMillis());
		yearLayout.setMaxTime(maxCalendar.getTimeInMillis());

		return yearLayout;
	}

	/**
	 * Returns 15 year labels starting at the current year; if the current year is Y, the entries
	 * are Y through Y+14. The yearPicker range and datePickerListener both rely on index i meaning
	 * Y+i.
	 */
	final String[] getYearsFromNow() {
		final Calendar calendarNow = (Calendar) Calendar.getInstance().clone();
		final int yearNow = calendarNow.get(Calendar.YEAR);

		int totalYears = 15;
		String[] years = new String[totalYears];
		for (int c = 0; c < totalYears; c++) {
			years[c] = "" + (yearNow + c);
		}

		return years;
	}

	/**
	 * Reads the container id, the request and the BusinessContext from the arguments, then creates
	 * and starts the FlowController. onCreateView later calls flowController and businessContext
	 * without checks, so the fragment needs these arguments.
	 */
	private void loadParams(Bundle args) {
		if (args != null) {
			this.pagSeguroContainer = args.getInt("pagSeguroContainer");
			this.request = args.getParcelable("request");
			this.businessContext = (BusinessContext) args.getSerializable("business");
			this.flowController = new FlowController(this.businessContext, getActivity(), this.pagSeguroContainer);
			this.flowController.start();
		}
	}

	/**
	 * Writes every input's text but the card number and CVV, which stay out of saved state, plus
	 * the serialized Checkout and BusinessContext into the instance-state Bundle under fixed keys
	 * that restoreState reads back.
	 */
	private void persistState(Bundle bundle) {

		if (bundle != null) {

			bundle.putInt("pagSeguroContainer", this.pagSeguroContainer);
			bundle.putParcelable("request", this.request);

			bundle.putString("name", this.name.getText().toString());
			bundle.putString("month", this.month.getText().toString());
			bundle.putString("year", this.year.getText().toString());
			bundle.putString("expiration", this.expiration.getText().toString());
			bundle.putString("email", this.email.getText().toString());
			bundle.putString("phoneNumber", this.phoneNumber.getText().toString());
			bundle.putString("cpf", this.cpf.getText().toString());
			bundle.putSerializable("checkout", this.checkout);
			bundle.putSerializable("business", this.businessContext);
		}
	}

	/**
	 * Advances while steps remain. On the last step it sends only card, name, month, year and cvv
	 * to pay; the CPF, email and phone values are not passed here.
	 */
	final void proceedToNextStep() {
		if (this.checkout.hasNextStep()) {
			this.checkout.next();
			this.buildCurrentStep();
		} else {
			PagSegUtil.hideKeyboard(getActivity(), name);
			this.flowController.pay(this.card.getText().toString(), this.name.getText().toString(), this.month.getText()
					.toString(), this.year.getText().toString(), this.cvv.getText().toString());
		}
	}

	/**
	 * Steps back and redraws; on the first step it only hides the keyboard.
	 */
	private void proceedToPreviousStep() {
		if (this.checkout.hasPreviousStep()) {
			this.checkout.previous();
			this.buildCurrentStep();
		} else {
			PagSegUtil.hideKeyboard(getActivity(), name);
		}
	}

	/**
	 * Must run after buildAllSteps, because it writes into the existing widgets and replaces
	 * checkout with the saved one, set back to its first step: the card number is not saved, so
	 * the buildCurrentStep call that follows it shows the steps again from the start.
	 */
	private void restoreState(Bundle bundle) {

		if (bundle != null) {

			this.pagSeguroContainer = bundle.getInt("pagSeguroContainer");
			this.request = bundle.getParcelable("request");

			this.name.setText(bundle.getString("name"));
			this.month.setText(bundle.getString("month"));
			this.year.setText(bundle.getString("year"));
			this.expiration.setText(bundle.getString("expiration"));
			this.email.setText(bundle.getString("email"));
			this.phoneNumber.setText(bundle.getString("phoneNumber"));
			this.cpf.setText(bundle.getString("cpf"));
			this.checkout = (Checkout) bundle.getSerializable("checkout");
			this.checkout.start();
			this.businessContext = (BusinessContext) bundle.getSerializable("business");
		}

	}

	/**
	 * Enabled when there is no text input on this step, such as the picker step, or when the
	 * current input validates.
	 */
	final void updateNextButtonStatus() {
		this.next.setEnabled((this.currentEditText != null && this.validate(this.currentEditText.getText(),
				this.checkout.getCurrentStep())) || this.currentEditText == null);
	}

	/**
	 * First applies the step's minimum length, skipped when min is zero or less. For example, with
	 * min 3, "ab" fails at once and "abc" goes on to the type check. Email steps use the email
	 * check, phone and CPF steps ask their own widgets, and every other step only needs non-blank
	 * text.
	 */
	final boolean validate(CharSequence s, StepVO stepVO) {

		if (stepVO.getMin() <= 0 || s.length() >= stepVO.getMin()) {

			// The phone and CPF branches cast currentEditText rather than reading s, so they rely
			// on buildCurrentStep having pointed it at that step's PhoneEditText or CPFEditText. A
			// phone number passes only when getMCDU has exactly 4 characters.
			return stepVO.getType() == StepType.EMAIL ? StringUtils.isEmailValid(s) : stepVO.getInfo() == StepInfo.PHONENUMBER ? ((PhoneEditText) currentEditText).getMCDU().length() == 4 : stepVO.getInfo() == StepInfo.CPF ? ((CPFEditText) currentEditText).isValid() : StringUtils.isNotBlank("" + s);

		}

		return false;
	}

	/**
	 * Returns false after stepping back within the flow, and true when checkout is null or already
	 * on its first step, where nothing was done here.
	 */
	public boolean onBackPressed() {

		if (this.checkout != null && this.checkout.hasPreviousStep()) {
			this.proceedToPreviousStep();
			return false;
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The order matters here. Arguments come first because checkout.filterSteps needs
	 * flowController, and the dp sizes and widgets must exist before buildAllSteps styles them.
	 * Saved state is restored only after the views exist, and the current step is drawn last.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {

		if (this.getArguments() != null) {
			this.loadParams(this.getArguments());
		}

		// Makes the window resize for the soft keyboard so the bottom button stays reachable;
		// onResume applies the same mode again.
		this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		this.dp1 = PagSegUtil.convertDpToPixel(getActivity(), 1);
		this.dp8 = PagSegUtil.convertDpToPixel(getActivity(), 8);
		this.dp10 = PagSegUtil.convertDpToPixel(getActivity(), 10);
		this.dp20 = PagSegUtil.convertDpToPixel(getActivity(), 20);
		this.dp50 = PagSegUtil.convertDpToPixel(getActivity(), 50);
		this.dp120 = PagSegUtil.convertDpToPixel(getActivity(), 120);
		this.dp140 = PagSegUtil.convertDpToPixel(getActivity(), 140);

		this.label = new TextView(getActivity());
		this.card = new EditText(getActivity());
		this.card.setVisibility(View.GONE);
		this.name = new EditText(getActivity());
		this.name.setVisibility(View.GONE);
		this.month = new EditText(getActivity());
		this.month.setVisibility(View.GONE);
		this.year = new EditText(getActivity());
		this.year.setVisibility(View.GONE);
		this.expiration = new EditText(getActivity());
		this.expiration.setVisibility(View.GONE);
		// Disabled so the expiration text cannot be typed into; only the pickers change it.
		this.expiration.setEnabled(false);
		this.datePicker = new LinearLayout(getActivity());
		this.datePicker.setVisibility(View.GONE);
		this.monthPicker = new NumberPicker(getActivity());
		this.yearPicker = new NumberPicker(getActivity());
		this.cvv = new EditText(getActivity());
		this.cvv.setVisibility(View.GONE);
		this.email = new EditText(getActivity());
		this.email.setVisibility(View.GONE);
		this.phoneNumber = new PhoneEditText(getActivity());
		this.phoneNumber.setVisibility(View.GONE);
		this.cpf = new CPFEditText(getActivity());
		this.cpf.setVisibility(View.GONE);
		this.next = new Button(getActivity());

		// filterSteps uses the request to decide which steps exist, which is why the optional
		// widgets in buildAllSteps are checked for null steps. The checkout is also registered as
		// a BusinessContext listener.
		this.checkout = new Checkout();
		this.checkout.filterSteps(this.flowController.getRequest());
		this.checkout.start();
		this.businessContext.addListener(this.checkout);

		View inflated = this.buildAllSteps();

		if (savedInstanceState != null) {
			this.restoreState(savedInstanceState);
		}

		this.buildCurrentStep();
		this.updateNextButtonStatus();

		// Created after the view is built so it can be handed the already configured card field.
		this.cardBrandUpdaterController = new CardBrandUpdaterController(getActivity(), this.flowController.getRestClient());
		this.cardBrandUpdaterController.register(this.card);

		return inflated;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplied on every resume so the resize behaviour holds when the fragment comes back.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves this fragment's values before the superclass writes its own state into the same
		// Bundle.
		this.persistState(outState);
		super.onSaveInstanceState(outState);
	}
}
