/*
 * Result hooks that do nothing unless a subclass overrides the outcomes it handles.
 */
package com.ralrevo.workbench_prod_esda_mobile;

public abstract class Callback {

    public void success(Object data) {}
    public void success(Object... args) {}

    public void success() {}

    public void failure() {}

}
