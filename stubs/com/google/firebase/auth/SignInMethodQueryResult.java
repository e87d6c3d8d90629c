// Stand-in for Firebase Authentication's sign-in method lookup (see FirebaseAuth): "password" for
// an account with a password, nothing for an unknown e-mail.
package com.google.firebase.auth;

import java.util.List;

public interface SignInMethodQueryResult {
    List<String> getSignInMethods();
}
