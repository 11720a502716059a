/*
 * Keeps an editable text in the shape of a mask: '#' takes one digit, any other mask character is
 * a literal inserted where missing, characters that fit neither are deleted, and text past the
 * mask's length is cut off.
 */
package mobi.jalvato.android.app;

import android.text.Editable;
import android.text.TextWatcher;

public class MaskTextWatcher implements TextWatcher
{   final ComposeDialog dialog;
    private final String mask;
    private int lastLength = 0;
    /**
     * Cleared while the watcher edits the text itself, since those edits call afterTextChanged
     * again and must not be reworked.
     */
    private boolean applying = true;
    
    /** The dialog is optional: when given, its send button follows the input */
    MaskTextWatcher(ComposeDialog cd, String m)
    {   dialog = cd;
        mask = m;
    }   

    public MaskTextWatcher(String m)
    {   this(null, m);
    }

    @Override
    public void afterTextChanged(Editable s)
    {   if (!applying) return;

        applying = false;

        int mLen = mask.length();
        // A shorter text means a deletion, so trailing literals are not added back; with mask
        // "(##)", typing "12" gives "(12)".
        boolean back = (s.length() < lastLength);
        
        for (int i = 0; i < mLen; i++)
        {   char mask = this.mask.charAt(i);

            if (i < s.length())
            {   char next = s.charAt(i);

                if (mask == '#' ? next >= '0' && next <= '9' : next == mask) continue;
                if (mask == '#') s.delete(i, i + 1); else s.insert(i, this.mask, i, i + 1);
                i--;    // re-check the same position after the edit
            }
            else
            {   if (back || mask == '#') break;

                s.insert(i, this.mask, i, i + 1);
            }
        }

        if (s.length() > mLen) s.delete(mLen, s.length());
        lastLength = s.length();
        if (dialog != null) dialog.updateSendButton();
        applying = true;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
}
