/*
 * Collects a player's name and id card number, sends them for real-name verification and reports
 * the outcome through TapComplianceInternal. The init block builds a vertical layout, and each
 * button's click listener is given the dialog and the button's index. The companion's static
 * handlers take the dialog and run the matching action. A verified answer closes the dialog and
 * hands the state to verified, which reports 500. A refusal or a failure leaves the dialog open
 * with the error text shown.
 */
package com.taptap.sdk.compliance.widget.dialog

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.taptap.sdk.compliance.api.requestIdentityVerifyInfoManually
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AuthorizationDialogClickListener

/**
 * The real-name dialog: name and id card, then confirm (view 0), cancel (view 1) or, with
 * showSwitchAccount, switch account (view 2). Only its buttons close it.
 */
class TapAuthorizationDialog(activity: Activity) : Dialog(activity) {
    private val nameField = EditText(activity).apply { hint = "姓名" }
    private val idCardField = EditText(activity).apply { hint = "身份证号" }
    /**
     * Hidden until showError gives it a message, then stays visible; later errors only change its
     * text.
     */
    private val errorText = TextView(activity).apply { visibility = View.GONE }

    init {
        // Otherwise a back press would close the dialog without any code reaching the compliance
        // callbacks.
        setCancelable(false)
        val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(TextView(activity).apply { text = "根据国家规定，游戏需要实名认证" })
        layout.addView(nameField)
        layout.addView(idCardField)
        layout.addView(errorText)
        // showSwitchAccount is read here, once per dialog, so changing it later only affects
        // dialogs built afterwards.
        listOf("提交", "取消", "切换账号").forEachIndexed { which, label ->
            if (which < 2 || TapComplianceInternal.showSwitchAccount) {
                layout.addView(Button(activity).apply {
                    text = label
                    setOnClickListener(AuthorizationDialogClickListener(this@TapAuthorizationDialog, which))
                })
            }
        }
        setContentView(layout)
    }

    private fun showError(message: String) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }

    private fun confirm() {
        val name = nameField.text.toString().trim()
        val idCard = idCardField.text.toString().trim()
        // Both fields are trimmed first, so a name made only of spaces counts as empty: the error
        // shows and no request is sent.
        if (name.isEmpty() || idCard.isEmpty()) return showError("请填写姓名和身份证号")
        CoroutineScope(Dispatchers.IO).launch {
            requestIdentityVerifyInfoManually(name, idCard, object : TapTapCallback<IdentityVerifyState> {
                override fun onSuccess(result: IdentityVerifyState) {
                    // An unverified answer keeps the dialog open so the player can correct the
                    // fields and submit again.
                    if (!result.verified) return showError("实名认证未通过")
                    dismiss()
                    TapComplianceInternal.verified(result)
                }

                // A failure with no message falls back to the generic error text.
                override fun onFail(exception: TapTapException) = showError(exception.message ?: "实名认证失败")
            })
        }
    }

    /**
     * Entry points for the click listener; the view argument is not used.
     */
    companion object {
        @JvmStatic
        fun confirmClicked(dialog: TapAuthorizationDialog, view: View?) = dialog.confirm()

        @JvmStatic
        fun cancelClicked(dialog: TapAuthorizationDialog, view: View?) {
            // Cancelling only reports 9002; the stored user id and UserModel stay as they were.
            dialog.dismiss()
            TapComplianceInternal.report(9002)
        }

        @JvmStatic
        fun switchAccountClicked(dialog: TapAuthorizationDialog, view: View?) {
            dialog.dismiss()
            // Reports 1001 so the game can switch account; the user id set by startup stays until
            // exit or the next startup.
            TapComplianceInternal.report(1001)
        }
    }
}
