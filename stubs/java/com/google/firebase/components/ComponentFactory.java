// Stand-in for com.google.firebase.components.ComponentFactory (firebase-common): makes a
// component's instance.
package com.google.firebase.components;

public interface ComponentFactory<T> {
}
