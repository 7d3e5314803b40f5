// Stand-in for Firebase 2.x FirebaseError. The local database never cancels a listener, so none is made.
package com.firebase.client;

public class FirebaseError {
}
