/*
 * Dagger static-injection adapter. It resolves the BitmapPool binding when linked, then writes
 * that instance into MuPdfLibrary's static pool field.
 */
package com.ey.performance.android.pdf;

import com.ey.performance.android.image.BitmapPool;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injects static fields and methods on MuPdfLibrary.
 */
public final class MuPdfLibrary$$StaticInjection extends StaticInjection {
  private Binding<BitmapPool> _bitmapPool;

  @Override public void attach(Linker linker) {
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding(
        "com.ey.performance.android.image.BitmapPool", MuPdfLibrary.class);
  }

  @Override public void inject() {
    // attach must have run first, otherwise the binding here is still null.
    MuPdfLibrary._bitmapPool = _bitmapPool.get();
  }
}
