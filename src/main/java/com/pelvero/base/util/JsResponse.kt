/*
 * Builds JSON replies for an H5 page, each with status, msg and data fields, and can push them
 * into a WebView. The create methods only return the JSON string, while the send methods build the
 * same envelope and hand it to sendToH5. That method wraps it in a receiveData call and runs it on
 * the UI thread through the activity. A reply reaches the page only when the activity is non-null
 * and the binding is one of the two known layout types.
 */
package com.pelvero.base.util

import android.app.Activity
import androidx.viewbinding.ViewBinding
import com.appNew.databinding.FragWebviewLayoutBinding
import com.appNew.databinding.WebvieiwLayoutBinding
import com.chat.base.utils.WKLogUtils
import com.google.gson.JsonObject

class JsResponse {
// region 核心成员变量
    private val activity: Activity?         // Activity引用，用于切回主线程
    private val wkVBinding: ViewBinding?    // ViewBinding引用
    // 构造方法 - 传入Activity和ViewBinding，用于回调H5
    constructor(activity: Activity? = null, wkVBinding: ViewBinding? = null) {
        this.activity = activity
        this.wkVBinding = wkVBinding
    }
    // endregion

    // region 核心响应生成方法（通用）
    /**
     * 生成通用响应字符串
     * @param data 响应数据（JsonObject/String/null）
     * @param status 状态码（1-成功，0-失败）
     * @param msg 响应消息
     * @return JSON格式响应字符串
     */
    private fun createResponse(
        data: Any? = null,
        status: Int = 1,
        msg: String = "success"
    ): String {
        val responseJson = JsonObject().apply {
            addProperty("status", status)
            addProperty("msg", msg)

            // Anything other than a JsonObject or String, including null, becomes an empty object,
            // so createSuccessMsg("ok") gives {"status":1,"msg":"ok","data":{}}.
            when (data) {
                is JsonObject -> add("data", data)
                is String -> addProperty("data", data)
                else -> add("data", JsonObject())
            }
        }
        // This JSON text is later spliced unquoted into the script, so receiveData gets an object
        // literal rather than a string.
        return responseJson.toString()
    }


    /**
     * 向H5发送响应
     */
    private fun sendToH5(data: String) {
        // 1. 拼接JS代码
        val jsCode = "javascript:receiveData($data)"
        WKLogUtils.e("发送响应到 H5：$jsCode")

        // 2. 切换到主线程执行（Activity非空时）
        activity?.runOnUiThread {
            // 3. 统一处理ViewBinding类型（webView为binding内部属性）
            when (val binding = wkVBinding) {
                is WebvieiwLayoutBinding -> {
                    // 直接执行JS
                    binding.webView.evaluateJavascript(jsCode, null)
                }
                is FragWebviewLayoutBinding -> {
                    binding.webView.evaluateJavascript(jsCode, null)
                }
                else -> {

                    // Any other binding type only logs, and no script runs.
                    WKLogUtils.e("未知的ViewBinding类型，无法调用JavaScript")
                }
            }
        }
    }
    // endregion

    // region 业务响应生成方法（简化/扩展）
    fun createSuccessResponse(data: JsonObject): String =
        createResponse(data = data)

    fun createSuccessResponse(data: String): String =
        createResponse(data = data)

    fun createSuccessMsg(msg: String): String =
        createResponse(msg = msg)

    /**
     * Status 0 marks failure, and data is still sent as an empty object.
     */
    fun createErrorMsg(msg: String): String =
        createResponse(status = 0, msg = msg)


    fun sendSuccessToH5(data: JsonObject) {
        sendToH5(createResponse(data = data))
    }

    fun sendSuccessToH5(data: String) {
        sendToH5(createResponse(data = data))
    }

    fun sendErrorToH5(msg: String) {
        sendToH5(createResponse(status = 0, msg = msg))
    }
    // endregion
}
