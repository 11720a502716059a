/*
 * Base for dialogs that collect text and send it. It builds an alert dialog with a title, a
 * positive send button, a cancel button and a body inflated from bodyLayout, which subclasses wire
 * up in initBody. Edit fields registered through findEditText report each change back here, and
 * every change reruns isInputValid to enable or disable the send button. Subclasses may change
 * bodyLayout, titleRes and positiveRes before onCreateDialog runs, and they must handle button
 * clicks in onClick.
 */
package mobi.jalvato.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import mobi.jalvato.android.u1096212.R;

public abstract class ComposeDialog extends DialogFragment implements DialogInterface.OnClickListener, TextWatcher
{   protected int   bodyLayout =  R.layout.compose_body;
    protected int   titleRes =    R.string.lbl_compose;
    protected int   positiveRes = R.string.lbl_send;
    /**
     * Starts true because the dialog's buttons start enabled, so the first check that finds
     * invalid input sees a change and disables the send button.
     */
    protected boolean valid = true;
              
    @Override 
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {   AlertDialog.Builder builder = createBuilder();

        builder.setNegativeButton(R.string.lbl_cancel, this);
        return builder.create();
    }
    
    protected EditText findEditText(View view, int editId)
    {   EditText etx = (EditText) view.findViewById(editId);
        
        // Each text change ends in afterTextChanged, which rechecks validity.
        etx.addTextChangedListener(this);
        return etx;
    }
    
    protected EditText findMaskedEditText(View view, int editId, String mask)
    {   EditText etx = (EditText) view.findViewById(editId);
        
        etx.addTextChangedListener(new MaskTextWatcher(this, mask));
        return etx;
    }
    
    protected abstract void initBody(View body);

    /**
     * Returns true as soon as one character is above a space, so a field of only spaces, tabs or
     * newlines counts as empty. For example, "  a" gives true, and both "   " and "" give false.
     */
    protected boolean hasText(EditText e)
    {   Editable sb = e.getText();
        boolean res = false;
        
        for (int i = 0; i < sb.length(); i++)
        {   res = sb.charAt(i) > ' ';
            
            if (res) break;
        }
        
        return res;
    }
    
    public void afterTextChanged(Editable s)            
    {   updateSendButton(); 
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    
    protected abstract boolean isInputValid();
    
    protected AlertDialog.Builder createBuilder()
    {   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder.setTitle(titleRes);
        builder.setPositiveButton(positiveRes, this);
        // Use AlertDialog theme for inflater
        View content = LayoutInflater.from(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                        builder.getContext() : getActivity()).inflate(bodyLayout, null);
        
        // initBody receives the inflated body before the dialog exists, so it can only set up
        // views there.
        initBody(content);
        builder.setView(content);
        return builder;
    }
    
    /**
     * Call this method to update button state
     */
    void updateSendButton()
    {   boolean wasValid = valid;
        
        valid = isInputValid();
        // The button is touched only when validity flips. getButton returns null until the dialog
        // is shown, so the first check runs in onResume.
        if (wasValid != valid) ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE).setEnabled(valid);
    }
    
    @Override
    public void onResume()
    {   super.onResume();
        // Runs after the dialog is shown, so a body that starts invalid gets its send button
        // disabled before the user types.
        updateSendButton();
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
