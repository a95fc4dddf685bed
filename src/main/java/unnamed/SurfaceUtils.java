/*
 * Static helpers that put a surface at layer 1000 within a transaction and create a new
 * window-insets builder.
 */
package unnamed;

import android.view.SurfaceControl;
import android.view.WindowInsets;

public abstract class SurfaceUtils {
    public static void setLayerOnTop(SurfaceControl.Transaction t, SurfaceControl c) {
        t.setLayer(c, 1000);
    }

    public static WindowInsets.Builder newInsetsBuilder() {
        return new WindowInsets.Builder();
    }
}
