package uk.vallaren.omniplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The native sign-in dialog, built in code. Credentials go straight to the callback and never
 * pass through the page.
 */
final class SignInDialog {
    interface Callback { void signIn(String username, String password, boolean remember); }

    private SignInDialog() {}

    /**
     * Returns the dialog unshown. Cancel, Back and a touch outside each call onCancel once; Sign in
     * hands over the values as typed.
     */
    static AlertDialog create(Activity activity, Callback callback, Runnable onCancel) {
        EditText username = new EditText(activity);
        username.setHint("Username");
        username.setSingleLine();
        username.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        EditText password = new EditText(activity);
        password.setHint("Password");
        password.setSingleLine();
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        CheckBox remember = new CheckBox(activity);
        remember.setText("Remember me");
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding / 2, padding, 0);
        form.addView(username);
        form.addView(password);
        form.addView(remember);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Sign in")
                .setView(form)
                .setPositiveButton("Sign in", (shown, button) -> callback.signIn(
                        username.getText().toString(), password.getText().toString(),
                        remember.isChecked()))
                .setNegativeButton("Cancel", (shown, button) -> onCancel.run())
                .setOnCancelListener(shown -> onCancel.run())
                .create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
