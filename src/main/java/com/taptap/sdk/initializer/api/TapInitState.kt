/*
 * A closed set of initialization states; only Failed carries data, an error code and a message.
 */
package com.taptap.sdk.initializer.api

/**
 * 聚合初始化状态
 */
sealed class TapInitState {
    object Idle : TapInitState()
    object InProgress : TapInitState()
    object Success : TapInitState()
    data class Failed(val errorCode: Int, val errorMsg: String) : TapInitState()
}
