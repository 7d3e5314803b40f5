// Stand-in for Firebase 2.x ValueEventListener (see Firebase: the local database).
package com.firebase.client;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(FirebaseError error);
}
