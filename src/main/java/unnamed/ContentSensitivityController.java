/*
 * Reads and sets the content sensitivity of one view, found by id in an activity, on API 35 and
 * later. Both methods look the view up again on each call and throw IllegalArgumentException when
 * it is absent. On older systems the getter falls back to not sensitive, but the setter throws
 * IllegalStateException, so callers must check support before setting.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public final class ContentSensitivityController {
    public Activity activity;
    public final int viewId;
    public final ViewHolder viewHolder;

    public ContentSensitivityController(int viewId, ActivityHolder activityHolder, ViewHolder viewHolder) {
        this.activity = activityHolder;
        this.viewId = viewId;
        this.viewHolder = viewHolder;
        // The ViewHolder gets a back-reference to this controller as soon as the controller is
        // built.
        viewHolder.controller = this;
    }

    public final int getContentSensitivity() {
        // View.getContentSensitivity exists only from API 35. Older devices always get
        // CONTENT_SENSITIVITY_NOT_SENSITIVE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View view = activity.findViewById(viewId);
            if (view != null) {
                return view.getContentSensitivity();
            }
            throw new IllegalArgumentException("FlutterView with ID " + viewId + "not found");
        }
        return View.CONTENT_SENSITIVITY_NOT_SENSITIVE;
    }

    public final void setContentSensitivity(int sensitivity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ThrowHelpers.throwIllegalStateMessage("isSupported() should be called before attempting to set content sensitivity as it is not supported on this device.");
            return;
        }
        View view = activity.findViewById(viewId);
        if (view == null) {
            throw new IllegalArgumentException("FlutterView with ID " + viewId + "not found");
        }
        // Setting the current value again does nothing and skips invalidate(). Otherwise
        // invalidate() makes the view redraw with the new setting.
        if (view.getContentSensitivity() == sensitivity) {
            return;
        }
        view.setContentSensitivity(sensitivity);
        view.invalidate();
    }
}
