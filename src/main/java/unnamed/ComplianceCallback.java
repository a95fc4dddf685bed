package unnamed;

import com.taptap.sdk.compliance.TapTapComplianceCallback;

import java.util.Map;

/**
 * Ends a pending startup: code 500 (verified, may play) answers success, any other code an error
 * carrying the code.
 */
public final class ComplianceCallback implements TapTapComplianceCallback {
    public final TapTapState state;

    public ComplianceCallback(TapTapState state) {
        this.state = state;
    }

    @Override
    public void onComplianceResult(int code, Map<String, ?> extra) {
        state.verified = code == 500;
        ResultWrapper result = state.pendingStartup;
        state.pendingStartup = null;
        if (result == null) {
            return;
        }
        if (code == 500) {
            result.success(null);
        } else {
            result.error("COMPLIANCE", "未通过实名认证与防沉迷检查。", code);
        }
    }
}
