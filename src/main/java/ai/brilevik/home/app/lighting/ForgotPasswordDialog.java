/*
 * Shows a password-reset dialog where the user types an email address or a ten-digit phone number.
 * The views are bound and focused in onViewCreated, and the submit listener then drives the rest.
 * On click the input is checked against the email pattern first and the phone pattern second. A
 * one-field JSON body keyed "email" or "cellphone" is posted through ApiClient. The callback
 * writes success or failure into the result text and either re-enables or hides the button.
 */
package ai.brilevik.home.app.lighting;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ai.brilevik.home.app.R;
import ai.brilevik.home.app.api.ApiClient;
import ai.brilevik.home.app.api.ResponseCallback;
import ai.brilevik.home.app.utils.AppLogger;

public class ForgotPasswordDialog extends DialogFragment {
    private EditText emailInput;
    private Button submitButton;
    private TextView resultText;
    public final static Pattern EMAIL_PATTERN = Pattern.compile(
        "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
    /**
     * Exactly ten digits with no spaces, dashes or leading plus; the case-insensitive flag has no
     * effect on digits.
     */
    public final static Pattern PHONE_PATTERN = Pattern.compile(
        "^[0-9]{10}$", Pattern.CASE_INSENSITIVE);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =  inflater.inflate(R.layout.fragment_forgot_password_dialog, container);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // get the views:
        emailInput = (EditText) view.findViewById(R.id.forgot_password_input);
        resultText = (TextView) view.findViewById(R.id.forgot_password_result);
        submitButton = (Button)view.findViewById(R.id.forgot_password_submit);

        // set the title
        getDialog().setTitle(R.string.forgot_password);

        // put the cursor in the email edit text and make the keyboard appear:
        emailInput.requestFocus();
        // Asks for the soft keyboard to show together with the focus given to the input just
        // above.
        getDialog().getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // set the  submit button:
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // disable the submit button
                submitButton.setEnabled(false);

                // get the email and validate it
                String email = emailInput.getText().toString();
                Matcher emailMatcher = EMAIL_PATTERN.matcher(email);
                Matcher phoneMatcher = PHONE_PATTERN.matcher(email);
                // Email is the default; phone is tried only when the email pattern fails, so input
                // matching both is sent as email.
                String method = "email";
                if (!emailMatcher.find()) {
                    if (!phoneMatcher.find()) {
                        resultText.setText("Please check your Phone number / Email");
                        resultText.setTextColor(Color.RED);
                        submitButton.setEnabled(true);
                        return;
                    }
                    // For example "0123456789" fails the email pattern, matches the phone pattern,
                    // and is posted as {"cellphone": "+10123456789"}.
                    method = "cellphone";
                    email="+1" + email;
                }

                JSONObject postData = new JSONObject();
                // The key is always one of two literals, so this put is not expected to throw; if
                // it did, an empty body would still be posted.
                try {
                    postData.put(method, email);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ApiClient.getInstance(getContext()).postJson(ApiClient.forgotPasswordUrl,
                        postData,
                        new ResponseCallback(getContext()) {
                            @Override
                            public void onResponse(final ApiClient.ApiResponse response) {
                                AppLogger.log("new forgot password json response : " + response.body);
                                // Dismissed before the reply: the detached dialog has nothing to show it on.
                                if (!isAdded()) {
                                    return;
                                }
                                try {
                                    JSONObject result = new JSONObject(response.body);
                                    // A false "status" counts as failure; the button is re-enabled
                                    // so the user can correct the input and retry.
                                    if (response == null || !result.getBoolean("status")) {
                                        resultText.setText(ForgotPasswordDialog.this.getResources().getString(R.string.forgot_failure));
                                        resultText.setTextColor(Color.RED);
                                        submitButton.setEnabled(true);
                                    } else { // email or phone sent
                                        resultText.setText("Please check your SMS / Email and login with the new credentials");
                                        resultText.setTextColor(ForgotPasswordDialog.this.getResources().getColor(R.color.brilevik_green));
                                        // Hidden rather than re-enabled so the reset cannot be
                                        // requested again from this dialog.
                                        submitButton.setVisibility(View.INVISIBLE);
                                    }
                                } catch (Exception e) {
                                    resultText.setText(ForgotPasswordDialog.this.getResources().getString(R.string.forgot_failure));
                                    resultText.setTextColor(Color.RED);
                                    submitButton.setEnabled(true);
                                }
                            }
                        }
                );

            }
        });
    }
}
