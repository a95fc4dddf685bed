/*
 * Runs one of four follow-ups on a TapTap state object, chosen by mode: 0 fails a pending init as
 * INIT_TIMEOUT and drops the init callback, 1 closes the activity's task and kills the process, 2
 * fails a pending login as CANCELLED, and any other mode fails it as LOGIN_FAILED.
 */
package unnamed;

import android.os.Process;

import com.taptap.sdk.core.TapTapSdk;

public final class LoginCallbackTask implements Runnable {
    public final int mode;
    public final TapTapState manager;

    public LoginCallbackTask(TapTapState manager, int mode) {
        this.mode = mode;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ResultWrapper initResult = manager.pendingInit;
                // The pending result may already be null; then only the cleanup runs.
                if (initResult != null) {
                    initResult.error("INIT_TIMEOUT", "TapTap 初始化超时，请检查网络后重试。", null);
                }
                // Clearing the field means this task answers a given result at most once.
                manager.pendingInit = null;
                TapTapSdk.removeInitCallback(manager.initCallback);
                return;
            case 1:
                manager.activity.finishAndRemoveTask();
                // The current process is killed right after its task is removed, so no code after
                // this call can run.
                Process.killProcess(Process.myPid());
                return;
            case 2:
                ResultWrapper cancelResult = manager.pendingLogin;
                if (cancelResult != null) {
                    cancelResult.error("CANCELLED", "已取消登录。", null);
                }
                manager.pendingLogin = null;
                return;
            // Every mode other than 0, 1 and 2 ends here.
            default:
                ResultWrapper failedResult = manager.pendingLogin;
                if (failedResult != null) {
                    failedResult.error("LOGIN_FAILED", "TapTap 登录失败，请检查网络后重试。", null);
                }
                manager.pendingLogin = null;
        }
    }
}
