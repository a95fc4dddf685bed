/*
 * Click listener that forwards a click to one of three static TapAuthorizationDialog handlers,
 * passing its dialog and the clicked view; the handler is picked by which, where 0 confirms and 1
 * cancels.
 */
package unnamed;

import android.view.View;

import com.taptap.sdk.compliance.widget.dialog.TapAuthorizationDialog;

public final class AuthorizationDialogClickListener implements View.OnClickListener {
    public final int which;
    public final TapAuthorizationDialog dialog;

    public AuthorizationDialogClickListener(TapAuthorizationDialog tapAuthorizationDialog, int which) {
        this.which = which;
        this.dialog = tapAuthorizationDialog;
    }

    @Override
    public final void onClick(View view) {
        switch (which) {
            case 0:
                TapAuthorizationDialog.confirmClicked(dialog, view);
                break;
            case 1:
                TapAuthorizationDialog.cancelClicked(dialog, view);
                break;
            // Every other value, negative ones included, goes to switchAccountClicked.
            default:
                TapAuthorizationDialog.switchAccountClicked(dialog, view);
                break;
        }
    }
}
