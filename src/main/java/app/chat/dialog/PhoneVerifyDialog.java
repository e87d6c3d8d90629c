/*
 * Shows a bottom sheet that re-authenticates the Firebase user and reports the outcome through
 * VerifyListener. onViewCreated resolves the user, picks the starting mode and wires the two
 * buttons. After that, the codeSent flag decides whether the action button sends an SMS code or
 * submits the typed one. A user with an email is re-authenticated with that email and the typed
 * text as password; otherwise sendCode starts phone verification, whose callbacks store
 * verificationId and switch the layout to code entry. Every reauthenticate attempt ends in
 * onVerifyComplete, which notifies the listener and closes the sheet.
 */
package app.chat.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.DialogUtils;

import databinding.PhoneVerifyDialogBinding;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

public class PhoneVerifyDialog extends BottomSheetDialogFragment
{

    /**
     * Receives the result. The empty constructor leaves it null, and then success passes silently
     * and failure only shows a toast.
     */
    private VerifyListener callback;
    /**
     * Stored from onCodeSent together with verificationId.
     */
    private PhoneAuthProvider.ForceResendingToken resendToken;
    /**
     * Set on attach and replaced by the container's context in onCreateView. It is used for toasts
     * and progress dialogs, and it is cast to Activity for phone verification.
     */
    private Context context;
    private FirebaseUser user;
    /**
     * Id from onCodeSent. While it is null, submitCode takes the email path instead of the SMS
     * path.
     */
    private String verificationId;
    private FirebaseAuth auth;
    private PhoneVerifyDialogBinding binding;
    /**
     * Decides what the action button does: false sends an SMS code, true validates and submits the
     * typed code. It is set to true up front for email users, or later by onCodeSent.
     */
    private boolean codeSent;

    /**
     * Empty constructor that leaves user and callback null, so initAuth falls back to the
     * signed-in user.
     */
    public PhoneVerifyDialog() { }

    @Override
    public int getTheme() {
        return R.style.CustomBottomSheetDialogTheme;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflates only once, so a second onCreateView on the same instance reuses the existing
        // views.
        if (binding == null)
            binding = PhoneVerifyDialogBinding.inflate(inflater, container, false);

        if (container != null)
            context = container.getContext();

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Order matters here: initAuth must resolve user before setupInitialState reads its email,
        // and the state must be set before a click can reach onActionClicked.
        initAuth();
        setupInitialState();
        setClickListeners();
    }

    /**
     * If the user has a non-empty getEmail() value, the dialog starts in code entry mode.
     * Otherwise the code input is hidden and the action button sends a code first.
     * */
    private void setupInitialState() {
        if (user.getEmail() != null && !user.getEmail().isEmpty()) {
            codeSent = true;
        } else {
            binding.tvTitle.setText(getString(R.string.sms_verification));
            // The code field stays hidden until showCodeEntryState reveals it after the SMS is
            // sent.
            binding.etCode.setVisibility(View.GONE);

            binding.etCode.setInputType(InputType.TYPE_CLASS_TEXT);
            binding.etCode.setHint(getString(R.string.verification_code));

            binding.btnAction.setText(getString(R.string.send_code));
        }
    }

    private void setClickListeners() {
        binding.btnCancel.setOnClickListener(v -> {onCancelClicked(v);});
        binding.btnAction.setOnClickListener(v -> {onActionClicked(v);});
    }

    private void initAuth() {
        auth = FirebaseAuth.getInstance();

        // Keeps a user passed through the constructor. Only the empty-constructor path reads the
        // current user, which is null when nobody is signed in.
        if (user == null)
            user = auth.getCurrentUser();
    }

    private void onCancelClicked(View v) { dismiss(); }

    private void onActionClicked(View v) {
        // Example: an email user taps once and the typed text is submitted. A phone user's first
        // tap sends the SMS, and after onCodeSent flips codeSent, the second tap submits the code.
        if (codeSent) {
            String code = getCodeInput();

            if (code != null)
                submitCode(code);
        }
        else {
            sendCode();
        }

    }

    /**
     * Get the input code. Validate the input.
     * @return the input code if valid, else null.
     * */
    private String getCodeInput() {
        // The text is trimmed, so input made only of spaces counts as empty and is rejected with a
        // shake and a toast.
        String code = binding.etCode.getText().toString().trim();

        if (code.isEmpty()) {
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(binding.etCode);

            showToast(getString(R.string.error_empty));

            return null;
        }

        return code;
    }

    

    private void showToast(String message) {
        Toast.makeText(context,
                message,
                Toast.LENGTH_SHORT).show();
    }

    private void submitCode(String code) {
        // After an SMS code was sent, the typed code is checked against it.
        if (verificationId != null) {
            verifyWithCode(code);
            return;
        }

        // When user.getEmail() is null, the click does nothing.
        if (user.getEmail() == null) {
            return;
        }

        // The typed text serves as the password in an email credential for this account's address.
        AuthCredential credential = com.google.firebase.auth.EmailAuthProvider.getCredential(user.getEmail(), code);

        verifyWithCredential(credential);
    }

    /**
     * Send phone auth code to the current user.
     * */
    private void sendCode() {
        // Without a phone number on the account, the tap has no effect and no progress dialog is
        // shown.
        if (user.getPhoneNumber() == null)
            return;

        // Non-cancelable progress dialog that each callback below dismisses. The builder then
        // requests a code with a 60-second timeout. Because of the Activity cast, the sheet must
        // be hosted by an Activity, or a ClassCastException is thrown.
        AlertDialog progressDialog = DialogUtils.showProgressDialog(context,
                getString(R.string.sending_code), false);

        //Set auth options
        PhoneAuthOptions options =
                PhoneAuthOptions.newBuilder(auth)
                        .setPhoneNumber(user.getPhoneNumber())
                        .setTimeout(60L, TimeUnit.SECONDS)
                        .setActivity((Activity) context)
                        .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                            @Override
                            public void onCodeSent(@NonNull String id, @NonNull PhoneAuthProvider.ForceResendingToken token) {
                                super.onCodeSent(id, token);

                                // The id is stored before codeSent is set, so the next action tap
                                // goes through submitCode's SMS branch.
                                verificationId = id;
                                resendToken = token;
                                codeSent = true;

                                progressDialog.dismiss();

                                showCodeEntryState();
                            }

                            @Override
                            public void onVerificationCompleted(@NonNull PhoneAuthCredential c)
                            {
                                // Reached when verification finishes without manual entry. A
                                // present SMS code is shown in the field and checked through
                                // verifyWithCode, which reads verificationId.
                                String code = c.getSmsCode();
                                progressDialog.dismiss();

                                // A credential with no SMS code is verified directly.
                                if (code != null)
                                {
                                    binding.etCode.setText(code);

                                    verifyWithCode(code);
                                }
                                else
                                    verifyWithCredential(c);
                            }

                            @Override
                            public void onVerificationFailed(@NonNull FirebaseException e)
                            {
                                showToast(getString(R.string.error_message));
                                progressDialog.dismiss();

                                // A failed request closes the sheet without calling the listener.
                                dismiss();
                            }
                        })
                        .build();

        //Send code
        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    private void verifyWithCode(String code) {
        // Pairs the stored verificationId with the given code to build a phone credential.
        AuthCredential credential =
                PhoneAuthProvider.getCredential(verificationId,
                        code);

        verifyWithCredential(credential);
    }

    private void verifyWithCredential(AuthCredential credential) {
        AlertDialog progressDialog = DialogUtils.showProgressDialog(context,
                getString(R.string.verifying_account), false);

        // Re-authenticates the already resolved user. The completion handler runs once, on success
        // or on failure.
        user.reauthenticate(credential)
            .addOnCompleteListener(task -> {
                onVerifyComplete(progressDialog, task);
            });
    }

    private void onVerifyComplete(AlertDialog progressDialog, Task<?> task) {
        // Runs for both outcomes: the listener gets onVerifySuccess or onVerifyError, and the
        // sheet closes either way.
        progressDialog.dismiss();

        if (task.isSuccessful()) {
            if (callback != null)
                callback.onVerifySuccess();
        }

        else {
            showToast(getString(R.string.error_account_not_valid));

            // Stays null when the task carries no exception, so onVerifyError can receive null.
            String error = null;

            if (task.getException() != null)
                error = task.getException().getMessage();


            if (callback != null)
                callback.onVerifyError(error);
        }

        dismiss(); //Dismiss this dialog
    }

    /**
     * Change the UI state so that the user can enter the verification code.
     * */
    private void showCodeEntryState() {
        binding.tvTitle.setText(getString(R.string.check_sms_code));

        binding.etCode.setVisibility(View.VISIBLE);

        binding.btnAction.setText(getString(R.string.verify_code));
    }

    public interface VerifyListener {
        void onVerifySuccess();
        void onVerifyError(String error);
    }

    /**
     * user and callback live only in fields, not in an arguments Bundle, so an instance recreated
     * through the empty constructor has neither of them.
     */
    public PhoneVerifyDialog(FirebaseUser user, VerifyListener callback) {
        this.user = user;
        this.callback = callback;
    }

    public static PhoneVerifyDialog newInstance(FirebaseUser user, VerifyListener callback) {
        return new PhoneVerifyDialog(user, callback);
    }
}
