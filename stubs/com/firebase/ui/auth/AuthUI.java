// Stand-in for FirebaseUI Auth (a sign-in screen over Firebase Authentication that can't be had
// here): the sign-in intent opens SignInActivity, which keeps the FirebaseAuth stand-in's signed-in
// user or asks for a phone number or e-mail to sign one in.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {

    static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.providers";
    private static final AuthUI instance = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {

        final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static class PhoneBuilder {
            public IdpConfig build() {
                return new IdpConfig("phone");
            }
        }
    }

    public class SignInIntentBuilder {

        private final ArrayList<String> providers = new ArrayList<>();

        SignInIntentBuilder() {
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            for (IdpConfig config : idpConfigs)
                providers.add(config.providerId);
            return this;
        }

        /** There is no screen to theme. */
        public SignInIntentBuilder setTheme(int theme) {
            return this;
        }

        /** There is no screen to show the links on. */
        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            return this;
        }

        public Intent build() {
            Context context;
            try {
                context = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No application to start the sign-in from", e);
            }
            return new Intent(context, SignInActivity.class)
                    .putStringArrayListExtra(EXTRA_PROVIDERS, providers);
        }
    }
}
