// Stand-in for Firebase Authentication (a sign-in service that can't be had here): accounts are
// kept in memory (uid -> e-mail, password, phone), every call answers through a real Task that is
// completed on the main looper. The system property "firebase.auth.user" (an e-mail, a phone
// number starting with '+', or a uid) names an account that is signed in (created first) at start.
package com.google.firebase.auth;

import static com.google.android.gms.tasks.TaskExecutors.MAIN_THREAD;

import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAuth {

    static final SecureRandom RANDOM = new SecureRandom();
    private static FirebaseAuth instance;

    final Map<String, FirebaseUser> accounts = new LinkedHashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
        String start = System.getProperty("firebase.auth.user");
        if (start != null && !start.isEmpty())
            signInAccount(start);
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null)
            instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        FirebaseUser user = getCurrentUser();
        return user == null ? null : user.uid;
    }

    /** E-mails and SMS are not sent by this stand-in, so there is no language to set. */
    public void useAppLanguage() {
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return Tasks.call(MAIN_THREAD, () -> {
            checkEmail(email);
            checkPassword(password);
            synchronized (this) {
                if (findByEmail(email) != null)
                    throw new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                            "The email address is already in use by another account.");
                FirebaseUser user = new FirebaseUser(newUid());
                user.email = email.trim();
                user.password = password;
                accounts.put(user.uid, user);
                signIn(user);
                return () -> user;
            }
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return Tasks.call(MAIN_THREAD, () -> {
            checkEmail(email);
            synchronized (this) {
                FirebaseUser user = findByEmail(email);
                if (user == null)
                    throw new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                            "There is no user record corresponding to this identifier.");
                if (user.password == null || !user.password.equals(password))
                    throw new FirebaseAuthException("ERROR_WRONG_PASSWORD",
                            "The password is invalid or the user does not have a password.");
                signIn(user);
                return () -> user;
            }
        });
    }

    public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        return Tasks.call(MAIN_THREAD, () -> {
            checkEmail(email);
            FirebaseUser user;
            synchronized (this) {
                user = findByEmail(email);
            }
            List<String> methods = user != null && user.password != null
                    ? Collections.singletonList(EmailAuthProvider.EMAIL_PASSWORD_SIGN_IN_METHOD)
                    : new ArrayList<>();
            return () -> methods;
        });
    }

    /** No mail leaves this machine: the request only succeeds or fails as the service would. */
    public Task<Void> sendPasswordResetEmail(String email) {
        return Tasks.call(MAIN_THREAD, () -> {
            checkEmail(email);
            synchronized (this) {
                if (findByEmail(email) == null)
                    throw new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                            "There is no user record corresponding to this identifier.");
            }
            return null;
        });
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /**
     * Signs in the account named by an e-mail, a phone number starting with '+', or a uid,
     * creating it when there is none (the start account, and FirebaseUI's sign-in screen).
     */
    public synchronized FirebaseUser signInAccount(String name) {
        boolean email = name.contains("@"), phone = name.startsWith("+");
        FirebaseUser user = email ? findByEmail(name) : phone ? null : accounts.get(name);
        for (FirebaseUser account : accounts.values())
            if (phone && name.equals(account.phoneNumber))
                user = account;
        if (user == null) {
            user = new FirebaseUser(email || phone ? newUid() : name);
            if (email)
                user.email = name.trim();
            else if (phone)
                user.phoneNumber = name;
            accounts.put(user.uid, user);
        }
        signIn(user);
        return user;
    }

    synchronized void signIn(FirebaseUser user) {
        user.signedInAt = System.currentTimeMillis();
        currentUser = user;
    }

    synchronized FirebaseUser findByEmail(String email) {
        for (FirebaseUser user : accounts.values())
            if (user.email != null && user.email.equalsIgnoreCase(email.trim()))
                return user;
        return null;
    }

    static void checkEmail(String email) throws FirebaseAuthException {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches())
            throw new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
    }

    static void checkPassword(String password) throws FirebaseAuthException {
        if (password == null || password.length() < 6)
            throw new FirebaseAuthException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. [ Password should be at least 6 characters ]");
    }

    /** A random id of 28 letters and digits, the shape of the service's uids. */
    static String newUid() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++)
            uid.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return uid.toString();
    }
}
