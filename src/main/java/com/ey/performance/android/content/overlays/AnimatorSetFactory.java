/*
 * Supplies a new, empty AnimatorSet on every call, with no instance cached or shared.
 */
package com.ey.performance.android.content.overlays;

import android.animation.AnimatorSet;

public class AnimatorSetFactory {
    public AnimatorSet createAnimatorSet() {
        return new AnimatorSet();
    }
}
