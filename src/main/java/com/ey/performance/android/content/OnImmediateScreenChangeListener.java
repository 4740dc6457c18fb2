/*
 * Callbacks fired when content enters or leaves the immediate screen.
 */
package com.ey.performance.android.content;

public interface OnImmediateScreenChangeListener {
    void onImmediateScreenEnter();

    void onImmediateScreenExit();
}
