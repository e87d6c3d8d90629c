// Stand-in for Firebase Authentication's credential (see FirebaseAuth): an e-mail and password,
// checked when the credential is used.
package com.google.firebase.auth;

public abstract class AuthCredential {

    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
