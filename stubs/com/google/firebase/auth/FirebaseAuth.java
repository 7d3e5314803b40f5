// Stand-in for Firebase Auth's FirebaseAuth (e-mail and password accounts): the sign-in service can't be had, so
// accounts are kept in the app's own preferences ("firebase-auth"); results are play-services Tasks whose listeners
// run on the main thread.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseAuth {

    private final SharedPreferences accounts;

    private FirebaseAuth(SharedPreferences accounts) {
        this.accounts = accounts;
    }

    /**
     * A new object is built on each call, where Firebase returns one shared instance per app.
     */
    public static FirebaseAuth getInstance() {
        // the original finds its app through FirebaseApp; the stand-in asks the framework for the running app
        return new FirebaseAuth(ActivityThread.currentApplication().getSharedPreferences("firebase-auth", 0));
    }

    /**
     * No password strength check is made here, while Firebase rejects passwords shorter than six
     * characters.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.contains("password:" + email))
            return failed("The email address is already in use by another account.");
        accounts.edit().putString("password:" + email, password)
                .putString("uid:" + email, UUID.randomUUID().toString().replace("-", "")).commit();
        return signedIn(email);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!accounts.contains("password:" + email))
            return failed("There is no user record corresponding to this identifier. The user may have been deleted.");
        if (!password.equals(accounts.getString("password:" + email, null)))
            return failed("The password is invalid or the user does not have a password.");
        return signedIn(email);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.contains("password:" + email))
            return failed("There is no user record corresponding to this identifier. The user may have been deleted.");
        // No e-mail is sent; the task just succeeds.
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    public FirebaseUser getCurrentUser() {
        String email = accounts.getString("current", null);
        return email == null ? null : new FirebaseUser(accounts.getString("uid:" + email, null));
    }

    private Task<AuthResult> signedIn(String email) {
        accounts.edit().putString("current", email).commit();
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthResult() {});
        return source.getTask();
    }

    private static <T> Task<T> failed(String message) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        // Failures are plain Exceptions, not the FirebaseAuthException subclasses that Firebase
        // raises.
        source.setException(new Exception(message));
        return source.getTask();
    }
}
