/*
 * Declares a blocking source of a preview bitmap for a given descriptor.
 */
package com.ey.performance.android.library.preview;

import com.ey.performance.android.image.RefCountedBitmap;

interface PreviewProvider {
    public RefCountedBitmap getPreview(PreviewDescriptor previewDescriptor) throws InterruptedException;
}
