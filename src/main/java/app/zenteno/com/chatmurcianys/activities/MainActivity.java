package app.zenteno.com.chatmurcianys.activities;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.SignInMethodQueryResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Collections;
import java.util.List;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Pantalla principal donde se validan los datos y se elige el tipo de autenticación.
 *
 * VARIABLES. Todas globales para acceder desde los métodos onclick.
 */

public class MainActivity extends AppCompatActivity{

    //Constantes
    private final int accountRequestCode = 189; //Petición para obtener el email de la cuenta

    //Layouts y textos de las vistas.
    private LinearLayout loginLayout, emailLoginLayout, optionsLayout;
    private TextView instructionsView, passwordInstructionsView, attemptsView, loginInstructionsView,
            resetPasswordView;
    private ProgressBar progressBar; //Barra de progreso
    private Button loginButton, emailLoginButton, phoneLoginButton, cancelButton, nextButton;
    private EditText passwordField, emailField;
    private String accountEmail; //Email de la cuenta.

    private FirebaseAuth auth; //Autenticación y usuario actual.

    /**
     * Each list holds a single provider config, so the FirebaseUI screen started by launchSignIn
     * offers only that one provider.
     */
    private List phoneProviders, emailProviders; //Proveedores de autenticación:

    /**
     * Only signInWithPassword changes this, lowering it by one on each failed password sign-in. At
     * 0 the login button is disabled. A successful sign-in leaves it as it is.
     */
    private int attemptsRemaining = 5; //Contador de cuántos intentos le quda al usuario para logearse
    /**
     * Set by fetchSignInMethods and read by submitCredentials. It decides whether the typed
     * password creates a new account or signs in to an existing one.
     */
    private boolean passwordCreationMode; //Estado de la pantalla. True si se está creando
            //contraseña por primera vez, false si sólo se está logeando.

    private Context appContext;

    /**
     * useAppLanguage makes Firebase Auth send its emails and SMS in the app's current locale.
     */
    private void initAuth(){
        auth = FirebaseAuth.getInstance();
        auth.useAppLanguage();
    }

    private void initViews(){


        // Kept so that callbacks inside anonymous listeners, such as the one in createAccount, can
        // reach the activity, where "this" would be the listener.
        appContext = this;
        phoneProviders = Collections.singletonList(new AuthUI.IdpConfig.PhoneBuilder().build());
        emailProviders = Collections.singletonList(new AuthUI.IdpConfig.EmailBuilder().build());

        //Obtenemos las vistas y ajustes
        loginLayout = findViewById(R.id.main_llLogin);
        emailField = findViewById(R.id.main_etEmail);
        passwordField = findViewById(R.id.etUserPassword);
        attemptsView = findViewById(R.id.tvAttempts);
        loginInstructionsView = findViewById(R.id.tvLoginInst);
        instructionsView = findViewById(R.id.tvInstructions);
        passwordInstructionsView = findViewById(R.id.tvPasswordIns);
        loginButton = findViewById(R.id.btnLogin);
        emailLoginButton = findViewById(R.id.btnEmailLogin);
        phoneLoginButton = findViewById(R.id.btnPhoneLogin);
        cancelButton = findViewById(R.id.btnCancel);
        nextButton = findViewById(R.id.btnNext);
        emailLoginLayout = (LinearLayout) findViewById(R.id.llEmailLogin);
        optionsLayout = (LinearLayout) findViewById(R.id.llOptions);
        TextView registerView = findViewById(R.id.tvRegister);
        resetPasswordView = findViewById(R.id.tvReset);
        progressBar = findViewById(R.id.progressBar);

        //Definimos qué hacen estos botones.
        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });

        resetPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed email goes with the intent even when it is empty. PasswordActivity
                // fills its field only with a non-empty value.
                String email = emailField.getText().toString().trim();
                Intent intent = new Intent(MainActivity.this, PasswordActivity.class);
                intent.putExtra("email", email);
                startActivity(intent);
            }
        });

        // Los textos de los términos y de las políticas
        TextView tvAgreeTosPol = findViewById(R.id.main_agreeTosPol);
        TextView tvTos = findViewById(R.id.main_tvTos);
        TextView tvPol = findViewById(R.id.main_tvPol);

        // Without LinkMovementMethod the links inside these texts show but cannot be tapped.
        tvAgreeTosPol.setMovementMethod(LinkMovementMethod.getInstance());
        tvTos.setMovementMethod(LinkMovementMethod.getInstance());
        tvPol.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Alterna la visibilidad entre los proveedores de autenticación y la introducción de datos.
     *
     * @param view Vista actual.
     */
    private void showLoginOptions(View view) {
        // Clearing the field fires the TextWatcher from onCreate. If an account email was set,
        // that clears accountEmail and calls showEmailEntry(false).
        emailLoginLayout.setVisibility(View.GONE);
        emailField.setText("");
        loginInstructionsView.setVisibility(View.VISIBLE);
        phoneLoginButton.setVisibility(View.VISIBLE);
        emailLoginButton.setVisibility(View.VISIBLE);
    }

    /**
     * Lanza la interfaz de Firebase para la autenticación por número de teléfono.
     *
     * @param view Vista actual.
     */
    private void onPhoneLoginClick(View view) {
        launchSignIn("phone");


    }

    /**
     * Valida los datos de login y registro introducidos por el usuario.
     */
    private void submitCredentials() {
        // The bar is shown first and hidden on every exit: the else branch below, the
        // createAccount callback, a failed sign-in, or goToDrawer.
        progressBar.setVisibility(View.VISIBLE);

        String password = passwordField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        // Both values are trimmed, so a field holding only spaces counts as empty.
        if (!email.isEmpty() && !password.isEmpty()) {
            if (passwordCreationMode) {
                createAccount(email, password);
            } else {
                // The fields are read and trimmed again, which gives the same values as email and
                // password above.
                signInWithPassword(emailField.getText().toString().trim(),
                        passwordField.getText().toString().trim());
            }
            //Si le ha faltado algún dato por meter:
        } else {
            Toast.makeText(this, getResources().getString(R.string.PleaseEnterAllInformation), Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Lanza el activity corresondiente a los proveedores de autenticación elegidos.
     * @param provider "phone" para el teléfono; cualquier otro valor para el correo.
     */
    private void launchSignIn(String provider) {
        // Any value other than "phone" opens the email provider. Both branches use request code
        // 7171, which onActivityResult matches.
        if (provider.equals("phone")) {
            startActivityForResult(
                    AuthUI.getInstance().createSignInIntentBuilder()
                            .setAvailableProviders(phoneProviders)
                            .setTheme(R.style.BlankTheme)
                            .setTosAndPrivacyPolicyUrls(
                                    getString(R.string.link_cm_terms),
                                    getString(R.string.link_cm_policy))
                            .build(),
                    7171);

        } else {
            startActivityForResult(
                    AuthUI.getInstance().createSignInIntentBuilder()
                            .setAvailableProviders(emailProviders)
                            .setTheme(R.style.BlankTheme)
                            .setTosAndPrivacyPolicyUrls(
                                    getString(R.string.link_cm_terms),
                                    getString(R.string.link_cm_policy))
                            .build(),
                    7171);
        }
    }

    /** *********************************************************************************************
     * Lleva al usuario al drawer tras un login satisfactorio.
     */
    private void goToDrawer() {
        // The flag is written only while it is still true, so only the first arrival here changes
        // it.
        if (AppUtils.getBoolean(this, "newUser", true)) {
            AppUtils.putBoolean(this, "newUser", false);
        }
        // Guardamos su ID.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The uid is stored only when a user is signed in. Otherwise the previously stored value
        // stays.
        if (user != null) AppUtils.putString(this, "uid", user.getUid());

        Intent intent = new Intent(MainActivity.this, DrawerActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the drawer does not return
        // to this login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The Editable is passed as a CharSequence extra, not a String. After phone sign-in the
        // field may be empty.
        intent.putExtra("user_name", emailField.getText());
        startActivity(intent);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Lleva al usuario a la pantalla de registro.
     */
    private void goToRegister(boolean isEmail) {
        // The flag is set before leaving for RegisterActivity. createAccount sets it as well on
        // success.
        AppUtils.putBoolean(this, "registering", true);
        Intent i = new Intent(this, RegisterActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // True when coming from createAccount (email and password). False when coming from the
        // FirebaseUI phone or email flow.
        i.putExtra("isEmail", isEmail);
        startActivity(i);
    }

    /**
     * Comprueba el formulario de email desde el botón de login.
     */
    private void submitEmail() {
        // With an empty field, or one of spaces only, nothing happens and no message is shown.
        if (!emailField.getText().toString().trim().isEmpty()) {
            accountEmail = emailField.getText().toString().trim();
            progressBar.setVisibility(View.VISIBLE);
            fetchSignInMethods();
        }

    }

    /**
     * Muestra el formulario de email
     *
     * @param empty Booleano que indica si se ha de vaciar el campo de texto. True si se ha de
     *              vaciar.
     */
    private void showEmailEntry(boolean empty) {
        // Returns the screen to the email step. The password is always cleared, and the email only
        // when empty is true.
        progressBar.setVisibility(View.GONE);
        if (empty) emailField.setText("");
        emailField.requestFocus();
        instructionsView.setVisibility(View.VISIBLE);
        optionsLayout.setVisibility(View.VISIBLE);
        passwordInstructionsView.setVisibility(View.GONE);
        passwordField.setText("");
        passwordField.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        attemptsView.setVisibility(View.GONE);
    }

    /**
     * Recoge el resultado de los activities ejecutados. Destaca el activity relacionado con
     * el proveedor de autenticación por teléfono.
     *
     * @param requestCode Código que identifica al activity solicitado
     * @param resultCode Código que identifica el resultado de la operación, p. ej.
     * RESULT_OK o RESULT_CANCELED.
     * @param data Datos Intent devueltos del activity solicitado.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Si es el código del inicio de sesión con la interfaz de Firebase:
        if (requestCode == 7171) {

            // Only RESULT_OK is handled. A cancelled or failed FirebaseUI flow leaves the screen
            // as it is.
            if (resultCode == RESULT_OK) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                // Whether a node exists under Users/<uid> decides between an existing user, who
                // goes to the drawer, and a new one, who goes to registration.
                final DatabaseReference userRef = FirebaseDatabase.getInstance()
                        .getReference().child("Users").child(user.getUid());
                // Si el usuario ya existe lo logeamos directamente.
                userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            goToDrawer();
                            // En cambio, si es nuevo se debe registrar:
                        } else {
                            goToRegister(false);
                        }
                    }

                    // A failed read leaves the screen unchanged, with no message.
                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
            }
        } else if (requestCode == accountRequestCode) {
            // The email layout is shown for every outcome of the account chooser: a chosen account
            // or manual entry.
            emailLoginLayout.setVisibility(View.VISIBLE);
            if (resultCode == RESULT_OK) {
                // For "com.google" accounts the account name is the email address.
                accountEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (accountEmail != null && !accountEmail.isEmpty()) {
                    instructionsView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    // accountEmail is assigned before this, so the TextWatcher sees equal text and
                    // does not send the screen back to the email step.
                    emailField.setText(accountEmail);
                    optionsLayout.setVisibility(View.GONE);
                    fetchSignInMethods();
                } else {
                    // With no account name, or when the chooser is cancelled, the user types the
                    // address by hand.
                    showEmailEntry(true);
                }
            } else {
                showEmailEntry(true);
            }
        }
    }

    // Creación de la actividad. ///////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main); //Definimos la pantalla

        // initViews must run first, because the listeners below use the fields it assigns.
        // initAuth must run before fetchSignInMethods can use auth.
        initViews();
        initAuth();

        cancelButton.setOnClickListener((view) -> showLoginOptions(view));//Mostrar datos usuario

        nextButton.setOnClickListener((view) -> onNextClick(view));

        emailField.setOnEditorActionListener((view, actionId, event) -> onEmailEditorAction(view, actionId, event));

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Once the user edits the text away from the looked-up email, the password step no
                // longer applies. accountEmail is cleared first, and showEmailEntry(false) keeps
                // the typed text.
                if (accountEmail != null && !s.toString().equals(accountEmail)) {
                    accountEmail = null;
                    showEmailEntry(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        emailLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the phone option while the email path is in progress. The progress bar is
                // later hidden by showEmailEntry or fetchSignInMethods.
                progressBar.setVisibility(View.VISIBLE);
                loginInstructionsView.setVisibility(View.GONE);
                phoneLoginButton.setVisibility(View.GONE);
                int playServicesAvailable =
                        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MainActivity.this);
                // Se abre el seleccionador de cuenta para tomar la dirección de través de Google Play Services
                if (playServicesAvailable == ConnectionResult.SUCCESS) {
                    Intent accountIntent;
                    // From API 23 the overload without alwaysPromptForAccount is used. Older
                    // versions pass true so the chooser is always shown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        accountIntent = AccountManager.newChooseAccountIntent(null, null,
                                new String[]{"com.google"}, null, null, null,
                                null);
                    } else {
                        accountIntent = AccountManager.newChooseAccountIntent(null, null,
                                new String[]{"com.google"}, true, null, null, null,
                                null);
                    }

                    startActivityForResult(accountIntent, accountRequestCode);
                } else {
                    // Without Google Play Services the account chooser is skipped and the address
                    // is typed by hand.
                    emailLoginLayout.setVisibility(View.VISIBLE);
                    // Introduciendo la cuenta a mano.
                    showEmailEntry(true);
                }
            }
        });

        // Mecanismo para detectar el botón de Enter.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's Done action submits, and only while the login button is
                // enabled, so it obeys the same lockout. Returning true consumes it, and other
                // actions are passed on.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (loginButton.isEnabled()) submitCredentials();
                    return true;
                }
                return false;
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCredentials();
            }
        });

        phoneLoginButton.setOnClickListener((view) -> onPhoneLoginClick(view));
    }

    /**
     * Comprueba qué métodos de autenticación FirebaseAUth tiene disponibles para la dirección y
     * reacciona en consecuencia mostrando la información correspondiente.
     */
    private void fetchSignInMethods() {
        // The lookup result decides between creating a password (no sign-in methods) and entering
        // an existing one.
        auth.fetchSignInMethodsForEmail(accountEmail)
                .addOnCompleteListener(new OnCompleteListener<SignInMethodQueryResult>() {
                    @Override
                    public void onComplete(@NonNull Task<SignInMethodQueryResult> task) {
                        // The progress bar and options are hidden on both success and failure.
                        progressBar.setVisibility(View.GONE);
                        optionsLayout.setVisibility(View.GONE);
                        if (task.isSuccessful()) {
                            passwordInstructionsView.setVisibility(View.VISIBLE);
                            passwordField.setVisibility(View.VISIBLE);
                            loginButton.setVisibility(View.VISIBLE);
                            // Password creation mode is on only if the account has no sign in
                            // method.
                            passwordCreationMode = true;
                            // A null list is treated like an empty one, so creation mode stays on.
                            if (task.getResult().getSignInMethods() != null) {
                                passwordCreationMode = task.getResult().getSignInMethods().isEmpty();
                            }

                            if (passwordCreationMode) {
                                passwordInstructionsView.setText(getString(R.string.inst_create_password));
                                loginButton.setText(getString(R.string.next));
                                attemptsView.setVisibility(View.GONE);
                                resetPasswordView.setVisibility(View.GONE);
                            } else {
                                resetPasswordView.setVisibility(View.VISIBLE);
                                passwordInstructionsView.setText(getString(R.string.inst_enter_password));
                                loginButton.setText(getString(R.string.log_in));
                                attemptsView.setVisibility(View.VISIBLE);
                                // Shows the count as it stands. For example, after two failures it
                                // shows 3.
                                String theText = getString(R.string.AttemptsRemaining) + " " + attemptsRemaining;
                                attemptsView.setText(theText);
                            }

                            passwordField.requestFocus();
                        } else {
                            // The exception's own message is shown when there is one. Otherwise a
                            // generic error text is shown.
                            if (task.getException() != null) {
                                String message = task.getException().getMessage();
                                Toast.makeText(MainActivity.this, message,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(MainActivity.this, getString(R.string.error_message),
                                        Toast.LENGTH_SHORT).show();
                            }
                            // On failure the email form is hidden, and the login options must be
                            // used to start again.
                            emailLoginLayout.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Crea una cuenta con la dirección de correo y contraseña.
     *
     * @param email    La dirección de correo del usuario a registrar.
     * @param password La contraseña introducida por el usuario.
     */
    private void createAccount(String email, String password) {
        auth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // On success Firebase Auth also signs the new user in before the app moves
                        // to registration.
                        if (task.isSuccessful()) {
                            AppUtils.putBoolean(appContext, "registering",true);
                            // Disabled so the same account creation cannot be submitted twice
                            // while leaving the screen.
                            loginButton.setEnabled(false);
                            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                            progressBar.setVisibility(View.GONE);

                            goToRegister(true);
                            // Si hay errores al realizar el registro:
                        } else {
                            loginButton.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            Toast toast = Toast.makeText(MainActivity.this, getString(R.string
                                            .error_registering) + " " + task.getException().getMessage(),
                                    Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });

    }

    /**
     * Oyente para el botón 'Siguiente', el cual revisa que los campos sean correctos y traslada la
     * acción a otros métodos que realizan otras funciones.
     *
     * @param view El botón 'Siguiente'.
     */
    private void onNextClick(View view) {
        submitEmail();
    }

    /**
     * Oyente para el campo donde se introduce el correo. Si se pulsa la acción 'Hecho' del
     * teclado, se llama al método asignado al botón 'Siguiente'.
     *
     * @param textView Campo de entrada del correo.
     * @param actionId Código de la acción del teclado.
     * @param keyEvent Evento de la tecla.
     * @return Devuelve verdadero siempre y cuando la acción sea la indentificada como correcta,
     * falso de otra manera.
     */
    private boolean onEmailEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Returning true consumes the Done action. Other actions return false and keep their
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitEmail();
            return true;
        }
        return false;
    }

    /**
     * Inicia una sesión con la dirección y contraseña especificadas.
     *
     * @param email    La dirección del usuario.
     * @param password La contraseña especificada por el usuario.
     */
    private void signInWithPassword(String email, String password) {
        auth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Si se ha iniciado la sesión correctamente:
                        if (task.isSuccessful()) {

                            goToDrawer();
                            // Si se ha producido un error:
                        } else {
                            progressBar.setVisibility(View.GONE);
                            attemptsView.setVisibility(View.VISIBLE);
                            Toast toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.LoginError), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            // Decremented after the message, then the label is refreshed. For
                            // example, from 5, one failure shows 4.
                            attemptsRemaining--;
                            String theText = getString(R.string.AttemptsRemaining) + " " + attemptsRemaining;
                            attemptsView.setText(theText);
                            // The button stays disabled for the life of this activity instance,
                            // because nothing in this class enables it again after a failed
                            // sign-in.
                            if (attemptsRemaining == 0) {
                                loginButton.setEnabled(false);
                            }
                        }
                    }
                });
    }

}
