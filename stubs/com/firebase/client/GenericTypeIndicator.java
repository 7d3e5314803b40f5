// Stand-in for Firebase 2.x GenericTypeIndicator: subclassed anonymously to name the generic type that
// DataSnapshot.getValue maps a node to.
package com.firebase.client;

public abstract class GenericTypeIndicator<T> {
}
