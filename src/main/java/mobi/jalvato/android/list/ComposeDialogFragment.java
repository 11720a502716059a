/*
 * Asks for a name and a message and passes both, trimmed, to the LoadMoreListFragment that opened
 * the dialog. newInstance stores that list as the target fragment, and onClick looks it up again.
 * isInputValid requires text in both fields.
 */
package mobi.jalvato.android.list;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import mobi.jalvato.android.app.ComposeDialog;
import mobi.jalvato.android.u1096212.R;

public class ComposeDialogFragment extends ComposeDialog {
	private EditText nameInput = null;
	private EditText messageInput = null;

	/**
	 * The target fragment is how onClick finds the list again; the request code 0 is not read
	 * here.
	 */
	static ComposeDialogFragment newInstance(LoadMoreListFragment target) {
		ComposeDialogFragment compose = new ComposeDialogFragment();
		compose.setTargetFragment(target, 0);
		return compose;
	}

	@Override
	protected void initBody(View body) {
		this.nameInput = this.findEditText(body, R.id.name);
		this.messageInput = this.findEditText(body, R.id.msg);
	}

	@Override
	protected boolean isInputValid() {
		return this.hasText(this.nameInput) && this.hasText(this.messageInput);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button sends; any other button just closes the dialog.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Fragment target = this.getTargetFragment();
			// The instanceof test also covers a missing target, in which case nothing is sent.
			if (target instanceof LoadMoreListFragment) {
				((LoadMoreListFragment) target).sendMessage(this.nameInput.getText().toString().trim(), this.messageInput.getText().toString().trim());
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Drops the field references together with the destroyed view hierarchy.
		this.nameInput = null;
		this.messageInput = null;
		super.onDestroyView();
	}
}
