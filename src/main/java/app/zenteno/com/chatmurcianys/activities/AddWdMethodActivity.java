/*
 * Runs a three-step wizard that records a withdrawal method: pick PayPal or Zelle, enter an email
 * or phone number, then confirm and save. The `step` counter selects what Next does, and each
 * change of step fades the current view out; the next view fades in only from that animation's end
 * callback, about 700 ms later. "Change method" and "Edit email" go back one step by reversing the
 * same animations. A single WithdrawMethod object is filled as the user moves on: the method when
 * a radio is checked, the contact when the input passes validation, and date, user id and verified
 * flag just before it is pushed under wdMethod/<userId> in Firebase Realtime Database.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.animation.Animator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.WithdrawMethod;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.zenteno.com.chatmurcianys.enums.WithdrawType;

import java.util.Date;

public class AddWdMethodActivity extends AppCompatActivity {

    /**
     * Created once in bindViews and kept across back and forward moves, so values from earlier
     * steps stay set until they are overwritten.
     */
    private WithdrawMethod withdrawMethod;
    private String userId;

    private DatabaseReference databaseRef;

    private LinearLayout progressLayout, confirmLayout;
    private ImageButton backButton;
    private Button nextButton, editEmailButton;
    private RadioGroup methodGroup;
    private TextView instructionText, changeMethodText, methodText, emailPhoneText;
    private TextInputLayout emailPhoneLayout;
    private TextInputEditText emailPhoneInput;

    /**
     * Starts at 0 as the int default, moves up in advanceStep and down in the two back handlers,
     * so it stays within 0 to 2.
     */
    private int step;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_wd_method);

        loadUserId();

        bindViews();
        setListeners();
    }

    /**
     * Tries the intent extra first, then AppUtils, then the signed-in FirebaseAuth uid; userId
     * stays null only if all three return null.
     */
    private void loadUserId() {
        userId = getIntent().getStringExtra("userId");
        if (userId == null) {
            userId = AppUtils.getUserId(this);

            if (userId == null) {
                userId = FirebaseAuth.getInstance().getUid();
            }
        }
    }

    private void bindViews() {
        withdrawMethod = new WithdrawMethod();

        progressLayout = findViewById(R.id.addWd_llProgress);

        backButton = findViewById(R.id.addWd_ibBack);
        nextButton = findViewById(R.id.addWd_btnNext);
        instructionText = findViewById(R.id.addWd_tvIns);
        methodGroup = findViewById(R.id.addWd_rgMethods);
        changeMethodText = findViewById(R.id.addWd_tvChangeWd);
        emailPhoneLayout = findViewById(R.id.addWd_tilParent);
        emailPhoneInput = findViewById(R.id.addWd_etEmailPhone);
        confirmLayout = findViewById(R.id.addWd_llConfirm);
        methodText = findViewById(R.id.addWd_tvMethod);
        emailPhoneText = findViewById(R.id.addWd_tvEmailPhone);
        editEmailButton = findViewById(R.id.addWd_btnEditEmail);
    }

    private void setListeners() {
        backButton.setOnClickListener(this::onBackClick);
        methodGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Maps the checked radio's position to a method: index 0 becomes PAYPAL and any
                // other index becomes ZELLE.
                int index = methodGroup.indexOfChild(findViewById(checkedId));

                String method = index == 0 ? WithdrawType.PAYPAL.name() : WithdrawType.ZELLE.name();

                withdrawMethod.setMethod(method);
                // Next is enabled only here, so leaving step 0 needs a method to be checked first.
                nextButton.setEnabled(true);
            }
        });
        nextButton.setOnClickListener(this::onNextClick);
        changeMethodText.setOnClickListener(this::onChangeMethodClick);
        editEmailButton.setOnClickListener(this::onEditEmailClick);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void onNextClick(View view) {
        advanceStep();
    }

    /**
     * Fades the email view out and chains back to the method view; step drops at once, before the
     * animation ends.
     */
    private void onChangeMethodClick(View view) {
        animateEmailStep(false, true);

        step--;
    }

    private void onEditEmailClick(View view) {
        animateConfirmStep(false);

        step--;
    }

    // Steps: 0 = choose method, 1 = enter email or phone, 2 = confirm and save
    private void advanceStep() {
        switch (step) {
            case 0:
                animateMethodStep(false);
                step++;
                break;
            case 1:
                // On invalid input the error is shown on the input layout and step stays at 1.
                if(validateInput()) {
                    animateEmailStep(false, false);
                    step++;
                }
                break;
            case 2:
                // Step is not incremented here; a successful save finishes the activity.
                saveMethod();
                break;
        }
    }

    private boolean validateInput() {
        String infoS = emailPhoneInput.getText() != null ? emailPhoneInput.getText().toString() : "";
        if(!infoS.isEmpty()) {
            boolean isEmail = Patterns.EMAIL_ADDRESS.matcher(infoS).matches();
            if(isEmail) {
                withdrawMethod.setEmail(infoS);
                withdrawMethod.setPhone(null);
                return true;
            }

            boolean isPhone = Patterns.PHONE.matcher(infoS).matches();
            if(isPhone) {
                withdrawMethod.setPhone(infoS);
                withdrawMethod.setEmail(null);
                return true;
            }

            // This error stays visible until animateConfirmStep clears it.
            emailPhoneLayout.setError(getString(R.string.error_account_not_valid));
        }

        return false;
    }

    private void saveMethod() {
        progressLayout.setVisibility(View.VISIBLE);

        // Built on the first save and reused if a failed save is tried again.
        if(databaseRef == null) {
            databaseRef = FirebaseDatabase.getInstance("https://app-database.example/").getReference()
                    .child("wdMethod").child(userId);
        }

        withdrawMethod.setDate(new Date().getTime());
        withdrawMethod.setUserId(userId);
        withdrawMethod.setVerified(false);

        // push() makes a new unique child key, so each save adds an entry under the user rather
        // than replacing an earlier one.
        databaseRef.push().setValue(withdrawMethod)
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {
                            Toast.makeText(AddWdMethodActivity.this, getString(R.string.success_wd_method), Toast.LENGTH_LONG).show();

                            finish();
                        }
                        else {
                            Toast.makeText(AddWdMethodActivity.this, getString(R.string.error_message), Toast.LENGTH_LONG).show();
                        }

                        // Runs after both success and failure, so the progress overlay never stays
                        // up.
                        progressLayout.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * With true, fades the radio group in and resets the instruction text; with false, fades it
     * out and opens the email step only once the fade ends.
     */
    private void animateMethodStep(boolean visible) {
        if(visible) {
            methodGroup.setVisibility(View.VISIBLE);

            YoYo.with(Techniques.FadeInLeft)
                    .duration(700)
                    .playOn(methodGroup);

            instructionText.setText(getString(R.string.select_wd_method));
        }
        else {
            YoYo.with(Techniques.FadeOutLeft)
                    .onEnd(new YoYo.AnimatorCallback() {
                        @Override
                        public void call(Animator animator) {
                            methodGroup.setVisibility(View.GONE);

                            animateEmailStep(true, false);
                        }
                    })
                    .duration(700)
                    .playOn(methodGroup);
        }
    }

    /**
     * backToStep picks the view that follows the fade-out: true returns to method selection, false
     * moves on to confirmation.
     */
    private void animateEmailStep(boolean visible, boolean backToStep) {
        if(visible) {
            emailPhoneLayout.setVisibility(View.VISIBLE);

            YoYo.with(Techniques.FadeInLeft)
                    .duration(700)
                    .playOn(emailPhoneLayout);

            // The instruction is formatted with the stored method name, for example PAYPAL.
            instructionText.setText(getString(R.string.provide_email_phone, withdrawMethod.getMethod()));

            changeMethodText.setVisibility(View.VISIBLE);
        }
        else {
            YoYo.with(Techniques.FadeOutLeft)
                    .onEnd(new YoYo.AnimatorCallback() {
                        @Override
                        public void call(Animator animator) {
                            if(backToStep) {
                                animateMethodStep(true);
                            }
                            else {
                                animateConfirmStep(true);
                            }

                            // Hidden only after the next step's fade-in has started, inside the
                            // same callback.
                            emailPhoneLayout.setVisibility(View.GONE);

                            changeMethodText.setVisibility(View.GONE);
                        }
                    })
                    .duration(700)
                    .playOn(emailPhoneLayout);
        }
    }

    private void animateConfirmStep(boolean visible) {
        if(visible) {
            // Hides the keyboard, which is still open from the email input.
            AppUtils.hideKeyboard(this);

            confirmLayout.setVisibility(View.VISIBLE);

            YoYo.with(Techniques.FadeInLeft)
                    .duration(700)
                    .playOn(confirmLayout);

            instructionText.setText(getString(R.string.confirm_wd_method));

            // Clears any error left by an earlier invalid entry so it does not show when the user
            // comes back to edit.
            emailPhoneLayout.setError("");

            // The comparison ignores case, and any value other than PAYPAL is shown with the Zelle
            // icon and label.
            boolean isPaypal = withdrawMethod.getMethod().equalsIgnoreCase(WithdrawType.PAYPAL.name());

            emailPhoneText.setText(withdrawMethod.getEmail() != null ? withdrawMethod.getEmail() : withdrawMethod.getPhone());

            Drawable drawable = AppCompatResources.getDrawable(this, isPaypal ? R.drawable.ic_paypal : R.drawable.ic_zelle);

            methodText.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
            methodText.setText(getString(isPaypal ? R.string.paypal : R.string.zelle));
        }
        else {
            YoYo.with(Techniques.FadeOutLeft)
                    .onEnd(new YoYo.AnimatorCallback() {
                        @Override
                        public void call(Animator animator) {
                            confirmLayout.setVisibility(View.GONE);

                            animateEmailStep(true, false);
                        }
                    })
                    .duration(700)
                    .playOn(confirmLayout);
        }
    }
}
