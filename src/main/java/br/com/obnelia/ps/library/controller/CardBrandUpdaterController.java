/*
 * Shows the detected card brand's icon at the right edge of each registered card-number field.
 * Every registered EditText gets an EditTextController whose text watcher starts a background
 * lookup through the shared RestClient once six or more characters are present and the prefix
 * changes. The returned brand then picks the drawable, and text shorter than six characters clears
 * the icon. The outer controller keeps the per-field controllers keyed by view id, and its
 * constructor starts session token initialisation.
 */
package br.com.obnelia.ps.library.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import br.com.obnelia.ps.library.api.RestClient;
import br.com.obnelia.ps.library.api.vo.CardBrandResponseVO;
import br.com.obnelia.ps.library.util.PagSegUtil;

import java.util.HashMap;
import java.util.Map;

public class CardBrandUpdaterController {

    public static class EditTextController {

        /**
         * Back-reference used to reach the shared RestClient and Context.
         */
        final CardBrandUpdaterController controller;
        EditText editText;
        private int id;
        private CardBrandResponseVO cardBrand;
        private TextWatcher textWatcher;
        AsyncTask<Void, Void, CardBrandResponseVO> task;


        EditTextController(final CardBrandUpdaterController controller, EditText editText) {
            super();

            this.controller = controller;
            this.id = editText.getId();
            this.editText = editText;
            createTextWatcher();
        }

        /**
         * Cancels a lookup that is still running before starting a new one, so the older request
         * is abandoned. The new task reads the field's whole current text when it runs in the
         * background.
         */
        final void checkCardBrand() {
            checkCardBrand(true);
        }

        private void checkCardBrand(final boolean first) {
            if (task != null && !task.isCancelled()) {
                task.cancel(true);
            }
            task = new AsyncTask<Void, Void, CardBrandResponseVO>() {
                @Override
                protected CardBrandResponseVO doInBackground(Void... voids) {
                    return controller.restClient.cardBrand(getEditText().getText().toString());
                }
                @Override
                protected void onPostExecute(CardBrandResponseVO vo) {
                    if (vo != null && vo.getBin() == null) {
                        if (first) {
                            checkCardBrand(false);
                        }
                    }
                    // A null response leaves the previous brand and icon unchanged. Any non-null
                    // response is stored, even one without a bin, and setCardBrand then clears the
                    // icon.
                    if (vo != null) {
                        setCardBrand(vo);
                    }
                }
            };
            task.execute();
        }

        /**
         * Installs the watcher only when none is held. freeTextWatcher resets the field to null.
         */
        private void createTextWatcher() {
            if (null == textWatcher) {
                textWatcher = new TextWatcher() {
                    private CharSequence lastSix = "";

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        // A lookup runs only when equals reports that the first six characters
                        // differ from the prefix recorded on the previous change. Shorter text
                        // clears the icon without any lookup.
                        if (charSequence.length() >= 6) {
                            if (!lastSix.equals(charSequence.subSequence(0, Math.min(charSequence.length(), 6)))) {
                                checkCardBrand();
                            }
                        } else {
                            getEditText().setCompoundDrawables(null, null, null, null);
                        }

                        // The prefix is recorded after every change, including text under six
                        // characters. Deleting below six and then retyping therefore compares
                        // against the short prefix.
                        lastSix = charSequence.subSequence(0, Math.min(charSequence.length(), 6));
                    }
                };

                getEditText().addTextChangedListener(textWatcher);
            }
        }

        /**
         * A null brand, or one with no bin or no bin brand, removes the icon. Otherwise the brand
         * name selects a drawable resource loaded with intrinsic bounds, which
         * setCompoundDrawables needs in order to draw it.
         */
        final void setCardBrand(CardBrandResponseVO cardBrand) {
            this.cardBrand = cardBrand;
            Log.d("CARD_BRAND", "" + cardBrand);
            if (cardBrand == null || cardBrand.getBin() == null || cardBrand.getBin().getBrand() == null) {
                editText.setCompoundDrawables(null, null, null, null);
            } else {
                editText.setCompoundDrawables(null, null, PagSegUtil.getDrawableFromClasspathWithIntrinsicBounds(
                    this.controller.context, PagSegUtil.getCreditCardResource(cardBrand.getBin().getBrand().getName())), null);
            }
        }

        /**
         * Returns the current watcher and forgets it, so the caller can detach it from the view.
         */
        public TextWatcher freeTextWatcher() {
            TextWatcher current = getTextWatcher();
            textWatcher = null;
            return current;
        }

        public CardBrandResponseVO getCardBrand() {
            return cardBrand;
        }

        public EditText getEditText() {
            return editText;
        }

        public int getId() {
            return id;
        }

        public TextWatcher getTextWatcher() {
            return textWatcher;
        }

    }


    private Object mTask;
    RestClient restClient;
    Context context;
    private Map<Integer, EditTextController> registeredFields = new HashMap<Integer, EditTextController>();

    public CardBrandUpdaterController(Context context, RestClient restClient) {
        this.restClient = restClient;
        this.context = context;

        // Creating the controller starts session token initialisation on the given RestClient.
        restClient.initDFSessionToken();
    }

    /**
     * Follows the chain from the field's controller to the brand name. Any missing link, including
     * a field that was never registered, throws NullPointerException, which is caught, so the
     * result is "" in those cases.
     */
    public String getBrandChosen(EditText text) {
        String brandName = "";
        try {
            brandName = registeredFields.get(text.getId()).getCardBrand().getBin().getBrand().getName();
        } catch (NullPointerException e) {

        }
        return brandName;
    }

    public void register(EditText text) {

        EditTextController controller = new EditTextController(this, text);
        // Stores a fresh response object, so getCardBrand is non-null right after registration.
        controller.setCardBrand(new CardBrandResponseVO());

        // A controller already stored for this view id is unregistered, so the map keeps the one
        // whose watcher is attached now.
        unregister(text);
        registeredFields.put(text.getId(), controller);
    }

    /**
     * Detaches the watcher held by the registered controller, then drops the map entry. For a
     * field that was never registered, nothing is detached.
     */
    public void unregister(EditText text) {
        EditTextController controller = registeredFields.get(text.getId());

        if (controller != null && controller.getEditText() != null) {
            text.removeTextChangedListener(controller.freeTextWatcher());
        }

        registeredFields.remove(text.getId());
    }

}
