/*
 * Shows the app's about text in a dialog fragment and lets the user share it by email. The text
 * and share fields come from the AboutInfo that UniversoManager holds. A Share button appears only
 * when that info has an email subject; otherwise the dialog shows a plain OK button. Links in the
 * message become tappable once the dialog resumes, and the dialog dismisses itself on pause.
 */
package mobi.jalvato.android.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.u1096212.R;

public class AboutDialog extends android.support.v4.app.DialogFragment implements DialogInterface.OnClickListener {

    /**
     * A null activity does nothing; otherwise the about email subject and body go to the
     * activity's share action.
     */
    public static void shareByEmail(UMainActivity activity) {
        if (activity != null) {
            AboutInfo about = UniversoManager.peekInstance().getAbout();
            activity.shareText(about.emailSubject, about.emailBody);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        AboutInfo about = UniversoManager.peekInstance().getAbout();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.ttl_about);
        if (about.canShare()) {
            builder.setPositiveButton(R.string.lbl_share, this);
        } else {
            builder.setNeutralButton(R.string.lbl_ok, this);
        }
        // The HTML text wins when it is non-empty; the plain text is used only when textHtml is
        // empty.
        builder.setMessage(about.textHtml.length() > 0 ? UCell.formatHtml(Html.fromHtml(about.textHtml)) : about.text);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the Share button starts sharing; the neutral OK button does nothing here beyond the
        // dialog's own close.
        if (which == Dialog.BUTTON_POSITIVE) {
            shareByEmail((UMainActivity) getActivity());
        }
    }

    @Override
    public void onPause() {
        // Dismissed before the superclass pause, so the dialog does not stay up once the fragment
        // leaves the foreground.
        dismiss();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dlg = getDialog();
        if (dlg != null) {
            // The message view exists only after the dialog is built, so link handling is attached
            // here; LinkMovementMethod makes links in the HTML message respond to taps.
            View view = dlg.findViewById(android.R.id.message);
            if (view instanceof TextView) {
                ((TextView) view).setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }
}
