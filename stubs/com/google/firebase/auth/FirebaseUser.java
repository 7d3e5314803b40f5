// Stand-in for Firebase Auth's FirebaseUser: an account of the local sign-in stand-in (see FirebaseAuth).
// E-mail accounts have no display name, as with the original.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getDisplayName() {
        return null;
    }

    public String getUid() {
        return uid;
    }
}
