/*
 * Asks Firebase Authentication to send a password reset email to the address in the form, which is
 * prefilled from the "email" extra the login screen passes. onCreate finds the field before
 * prefillEmail writes into it, then wires the button, whose handler rejects a blank address and
 * hands the Firebase task to PasswordResetListener for the outcome.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.zenteno.com.chatmurcianys.R;

import com.google.firebase.auth.FirebaseAuth;

import java.util.Objects;

public class PasswordActivity extends AppCompatActivity {

    private EditText emailField;

    private FirebaseAuth auth;
    /**
     * The field is left untouched when the extra is absent, null or empty, so a blank address from
     * the login screen keeps the layout's own hint.
     */
    private void prefillEmail(){
        if (getIntent().hasExtra("email")) {
            String mail = getIntent().getStringExtra("email");
            if (mail != null && !mail.isEmpty()) {
                emailField.setText(mail);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        emailField = findViewById(R.id.txtPassEmail);
        prefillEmail();

        Button resetButton = findViewById(R.id.btnResetPassword);
        // Throws at once if the theme provides no action bar, instead of failing later.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        auth = FirebaseAuth.getInstance();
        // Makes Firebase write the reset email in the app's current language.
        auth.useAppLanguage();
        resetButton.setOnClickListener((view) -> onResetPasswordClick(view));
    }

    private void onResetPasswordClick(View view) {
        String email = emailField.getText().toString().trim();
        // The text is trimmed first, so an address of only spaces gets the prompt and never
        // reaches Firebase.
        if (email.isEmpty()) {
            Toast.makeText(this, getString(R.string.enter_email_address), Toast.LENGTH_LONG).show();
        } else {
            auth.sendPasswordResetEmail(email).addOnCompleteListener(new PasswordResetListener(this));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow behaves like Back, and the item still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }


}
