// Stand-in for Firebase Authentication's user (see FirebaseAuth): one account of the in-memory
// store. Changing the e-mail or password, or deleting the account, needs a sign-in or
// re-authentication from the last five minutes, as the service asks.
package com.google.firebase.auth;

import static com.google.android.gms.tasks.TaskExecutors.MAIN_THREAD;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private static final long RECENT_LOGIN_MILLIS = 5 * 60 * 1000;

    final String uid;
    String email;
    String password;
    String phoneNumber;
    long signedInAt;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return Tasks.call(MAIN_THREAD, () -> {
            checkExists();
            if (credential instanceof PhoneAuthCredential) {
                PhoneAuthCredential phone = (PhoneAuthCredential) credential;
                String number = PhoneAuthProvider.checkCode(phone.verificationId, phone.smsCode);
                if (!number.equals(phoneNumber))
                    throw new FirebaseAuthException("ERROR_USER_MISMATCH",
                            "The supplied credentials do not correspond to the previously signed in user.");
            } else {
                if (email == null || credential.email == null || !email.equalsIgnoreCase(credential.email.trim()))
                    throw new FirebaseAuthException("ERROR_USER_MISMATCH",
                            "The supplied credentials do not correspond to the previously signed in user.");
                if (password == null || !password.equals(credential.password))
                    throw new FirebaseAuthException("ERROR_WRONG_PASSWORD",
                            "The password is invalid or the user does not have a password.");
            }
            signedInAt = System.currentTimeMillis();
            return null;
        });
    }

    public Task<Void> updatePassword(String newPassword) {
        return Tasks.call(MAIN_THREAD, () -> {
            checkExists();
            // A short password fails here with a plain FirebaseAuthException, unlike the SDK,
            // which throws its subclass FirebaseAuthWeakPasswordException.
            FirebaseAuth.checkPassword(newPassword);
            checkRecentLogin();
            password = newPassword;
            return null;
        });
    }

    public Task<Void> updateEmail(String newEmail) {
        return Tasks.call(MAIN_THREAD, () -> {
            checkExists();
            FirebaseAuth.checkEmail(newEmail);
            FirebaseUser other = FirebaseAuth.getInstance().findByEmail(newEmail);
            if (other != null && other != this)
                throw new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account.");
            checkRecentLogin();
            email = newEmail.trim();
            return null;
        });
    }

    /** Removes the account; when it is the signed-in one, signs out as well. */
    public Task<Void> delete() {
        return Tasks.call(MAIN_THREAD, () -> {
            checkExists();
            checkRecentLogin();
            FirebaseAuth auth = FirebaseAuth.getInstance();
            synchronized (auth) {
                auth.accounts.remove(uid);
                if (auth.getCurrentUser() == this)
                    auth.signOut();
            }
            return null;
        });
    }

    private void checkExists() throws FirebaseAuthException {
        if (FirebaseAuth.getInstance().accounts.get(uid) != this)
            throw new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    private void checkRecentLogin() throws FirebaseAuthException {
        // An old sign-in fails here with a plain FirebaseAuthException, unlike the SDK, which
        // throws its subclass FirebaseAuthRecentLoginRequiredException, so a catch for that
        // subclass never runs against this stub.
        if (System.currentTimeMillis() - signedInAt > RECENT_LOGIN_MILLIS)
            throw new FirebaseAuthException("ERROR_REQUIRES_RECENT_LOGIN",
                    "This operation is sensitive and requires recent authentication. Log in again before retrying this request.");
    }
}
