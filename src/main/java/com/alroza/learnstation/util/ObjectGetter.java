/*
 * Turns Firebase's callback-based single read into a blocking call. getFireBaseObj starts a
 * single-value listener, then spins until onDataChange sets checker to 1, and returns the fetched
 * value cast to T. While waiting it issues one extra request between 5 and 10 seconds and another
 * after 10 seconds, then gives up on a later pass and returns null. checker and fetchedObject are
 * shared fields, so one instance handles one fetch at a time, and the calling thread is blocked
 * for the whole wait.
 */
package com.alroza.learnstation.util;

import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.concurrent.TimeUnit;

public class ObjectGetter<T> {

    Firebase fireBase;
    Object fetchedObject;

    /**
     * Written by the listener callback and read by the waiting loop; volatile makes the callback's
     * write visible to the loop.
     */
    volatile int checker = 0;


    public ObjectGetter(Firebase firebaseDB){
        this.fireBase = firebaseDB;
    }

    @SuppressWarnings("unchecked")
    public T getFireBaseObj(String path, Class<?> objectClass){

        checker = 0;
        fetchedObject = null;
        this.getObject(path,objectClass);

        TimeWatch timer = TimeWatch.start();

        boolean oneMoreTime = false;
        boolean twoMoreTime = false;

        while(checker == 0){

            long seconds = timer.time(TimeUnit.SECONDS);


            // Whole seconds exactly 5 or 10 match neither branch. For example, a retry fires at
            // second 6, another at second 11, and the next pass after that logs and breaks.
            if(seconds > 5 && seconds < 10){

                if(!twoMoreTime) {
                    this.getObject(path,objectClass);
                    twoMoreTime = true;
                }
            } else if(seconds > 10){

                if(!oneMoreTime) {
                    this.getObject(path, objectClass);
                    oneMoreTime = true;
                } else {
                    Log.e("timeout error", "get obj took too long");
                    break;
                }
            }
        }

        // Null if the wait timed out or the snapshot held no value; objectClass must match T or
        // the caller's use of the result fails.
        return (T) fetchedObject;

    }

    private void getObject(String path, final Class<?> objectToReturnClass){

        Firebase node = fireBase.child(path);
        node.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                fetchedObject = dataSnapshot.getValue(objectToReturnClass);
                checker = 1;
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

                // A cancelled read leaves the loop waiting, so it continues with the timed
                // retries.
                checker = 0;
            }
        });
    }



}
