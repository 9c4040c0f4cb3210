// Stand-in for com.google.firebase.components.Component (firebase-common): the description of a
// component (its type, kind and factory).
package com.google.firebase.components;

public final class Component<T> {
    private final Class<T> type;
    private final int kind;
    private final ComponentFactory<T> factory;

    private Component(Class<T> type, int kind, ComponentFactory<T> factory) {
        this.type = type;
        this.kind = kind;
        this.factory = factory;
    }

    public static <T> Builder<T> builder(Class<T> type) {
        return new Builder<>(type);
    }

    /**
     * The real builder also records dependencies and further interfaces; this one keeps only the
     * interface, kind and factory.
     */
    public static class Builder<T> {
        private final Class<T> anInterface;
        private ComponentFactory<T> factory;
        // 0: a plain component, 1: a member of a set.
        public int type;

        private Builder(Class<T> anInterface) {
            this.anInterface = anInterface;
        }

        public Builder<T> factory(ComponentFactory<T> factory) {
            if (factory == null) {
                throw new NullPointerException("Null factory");
            }
            this.factory = factory;
            return this;
        }

        public Component<T> build() {
            if (factory == null) {
                throw new IllegalStateException("Missing required property: factory.");
            }
            return new Component<>(anInterface, type, factory);
        }
    }
}
