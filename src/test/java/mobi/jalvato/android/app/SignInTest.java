/*
 * Tests the sign-in forms shown at launch when the definition's info turns them on. startWith
 * edits one info key, stores the definition and restarts so the app reads it. form finds the
 * SignInDialog among the fragments, fill types into its name, email, phone and code fields in that
 * order, and ok presses the positive button. Outcomes are read from whether the form is still
 * showing, its error view, the UniversoManager SharedPreferences and events recorded by
 * StandInServer.
 */
package mobi.jalvato.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import java.security.MessageDigest;

import mobi.jalvato.android.AppRun;
import mobi.jalvato.android.core.CodeSignInDialog;
import mobi.jalvato.android.core.SignInDialog;
import mobi.jalvato.android.core.UniversoManager;
import mobi.jalvato.android.u1096212.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Prefix joined in front of the code before hashing, and placed again in front of the hex hash
     * in the access_code value.
     */
    private static final String SALT = "0123456789abcdefghijklmnopqrstuvwxyzABCD";

    /** Starts the app with one info value of the bundled definition changed. */
    static UMainActivity startWith(String key, Object value) throws Exception {
        JSONObject def = AppRun.definition();
        def.getJSONObject("info").put(key, value);
        // Starts once with the bundled definition before storing the edited one. It then restarts
        // with 500 ms of run time so the form has time to appear.
        AppRun.start(0);
        AppRun.storeDefinition(def);
        return AppRun.restart(500).get();
    }

    static SignInDialog form(UMainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SignInDialog) {
                return (SignInDialog) f;
            }
        }
        // Null means no sign-in form is showing, which tests expect after a successful sign-in.
        return null;
    }

    static AlertDialog fill(SignInDialog form, String... values) throws Exception {
        AlertDialog dialog = (AlertDialog) form.getDialog();
        int[] ids = {R.id.name, R.id.email, R.id.phone, R.id.code};
        // Fills only as many fields as values are given, in the order of ids, so two values leave
        // phone and code untouched.
        for (int i = 0; i < values.length; i++) {
            ((EditText) dialog.findViewById(ids[i])).setText(values[i]);
        }
        // Gives the form time to react to the new text before callers read the button state.
        AppRun.run(100);
        return dialog;
    }

    static void ok(AlertDialog dialog) throws Exception {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.run(300);
    }

    @Test
    public void theSignInFormStoresItsValuesAndDoesNotComeBack() throws Exception {
        UMainActivity activity = startWith("enable_sign_in", true);
        ok(fill(form(activity), "Ana", "ana@example.com", "5511999990000"));
        // A valid form disappears after OK and stays away after a restart, while its three values
        // remain under the sign_in_ preference keys.
        assertNull(form(activity));

        activity = AppRun.restart(500).get();
        assertNull(form(activity));
        SharedPreferences prefs = activity.getSharedPreferences("UniversoManager", Context.MODE_PRIVATE);
        assertEquals("Ana|ana@example.com|5511999990000", prefs.getString("sign_in_name", "") + '|'
                + prefs.getString("sign_in_email", "") + '|' + prefs.getString("sign_in_phone", ""));
    }

    @Test
    public void anEmailThatIsNotOneKeepsOkDisabled() throws Exception {
        UMainActivity activity = startWith("enable_sign_in", true);
        AlertDialog dialog = fill(form(activity), "Ana", "ana at example", "");
        // OK stays disabled while the email is malformed and becomes enabled once it is valid,
        // even with the phone left empty.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        fill(form(activity), "Ana", "ana@example.com");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    static UMainActivity startWithCode(String code) throws Exception {
        // access_code is set to SALT followed by the hex SHA-1 of SALT plus the code, so the plain
        // code itself never appears in the definition.
        byte[] hash = MessageDigest.getInstance("SHA-1").digest((SALT + code).getBytes("UTF-8"));
        return startWith("access_code", SALT + UniversoManager.toHex(hash, false));
    }

    @Test
    public void theRightAccessCodePassesAndIsRemembered() throws Exception {
        UMainActivity activity = startWithCode("open sesame");
        SignInDialog form = form(activity);
        assertTrue(form instanceof CodeSignInDialog);
        // Phone is left empty and the code goes into the fourth field.
        ok(fill(form, "Ana", "ana@example.com", "", "open sesame"));
        assertNull(form(activity));

        // No form after a restart shows that the accepted code is remembered.
        assertNull(form(AppRun.restart(500).get()));
    }

    @Test
    public void aWrongAccessCodeShowsTheErrorAndIsReported() throws Exception {
        UMainActivity activity = startWithCode("open sesame");
        AlertDialog dialog = fill(form(activity), "Ana", "ana@example.com", "", "open barley");
        ok(dialog);

        // A wrong code keeps the form open and shows code_err. The failed_signin event's extra
        // joins name, email and phone with '|'. Nothing is remembered, so the form comes back on
        // restart.
        assertTrue(form(activity) instanceof CodeSignInDialog);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.code_err).getVisibility());
        assertEquals("Ana|ana@example.com|", AboutShareTest.event("failed_signin").get("extra"));
        assertTrue(form(AppRun.restart(500).get()) instanceof CodeSignInDialog);
    }
}
