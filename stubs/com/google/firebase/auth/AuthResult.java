// Stand-in for Firebase Authentication's sign-in result (see FirebaseAuth): the signed-in user.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
