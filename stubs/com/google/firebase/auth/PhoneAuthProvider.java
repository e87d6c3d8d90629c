// Stand-in for Firebase Authentication's phone provider (see FirebaseAuth). No SMS is sent: a
// random six-digit code is kept for the verification id handed to onCodeSent and written to the
// log (tag PhoneAuthProvider) in its place; a credential made with that id must carry the same code.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;

public class PhoneAuthProvider {

    /** verification id -> {phone number, code} */
    private static final Map<String, String[]> pending = new HashMap<>();

    private PhoneAuthProvider() {
    }

    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        OnVerificationStateChangedCallbacks callbacks = options.callbacks;
        String number = internationalNumber(options.phoneNumber);
        Handler main = new Handler(Looper.getMainLooper());
        if (number == null) {
            main.post(() -> callbacks.onVerificationFailed(new FirebaseAuthException(
                    "ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect.")));
            return;
        }
        String verificationId = FirebaseAuth.newUid();
        String code = String.format(java.util.Locale.ROOT, "%06d", FirebaseAuth.RANDOM.nextInt(1000000));
        synchronized (pending) {
            pending.put(verificationId, new String[]{number, code});
        }
        Log.i("PhoneAuthProvider", "SMS to " + number + ": " + code);
        main.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    /** A typed number without spaces, brackets and dashes, or null when it isn't "+" and 7 to 15 digits. */
    public static String internationalNumber(String typed) {
        String number = typed == null ? "" : typed.replaceAll("[\\s()-]", "");
        return number.matches("\\+[1-9][0-9]{6,14}") ? number : null;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** Checks a typed code and returns the phone number it verifies; a code is good once. */
    static String checkCode(String verificationId, String code) throws FirebaseAuthException {
        synchronized (pending) {
            String[] entry = verificationId == null ? null : pending.get(verificationId);
            if (entry == null)
                throw new FirebaseAuthException("ERROR_INVALID_VERIFICATION_ID",
                        "The verification ID used to create the phone auth credential is invalid.");
            if (!entry[1].equals(code))
                throw new FirebaseAuthException("ERROR_INVALID_VERIFICATION_CODE",
                        "The sms verification code used to create the phone auth credential is invalid.");
            pending.remove(verificationId);
            return entry[0];
        }
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);
    }
}
