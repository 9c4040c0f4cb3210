// Stand-in for com.google.firebase.components.Component$$Lambda$3 (firebase-common): the factory
// of a component whose instance is given up front.
package com.google.firebase.components;

public final class Component$$Lambda$3 implements ComponentFactory<Object> {
    private final Object arg$1;

    public Component$$Lambda$3(Object instance) {
        this.arg$1 = instance;
    }
}
