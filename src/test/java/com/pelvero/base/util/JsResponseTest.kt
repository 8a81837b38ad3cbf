/*
 * Checks JsResponse, which turns a status, a message and data into a JSON string and sends it to a
 * page's WebView as a call to receiveData. Messages are parsed back with Gson. Sending is checked
 * through the shadow WebView's last evaluated script, for both binding types and for the cases
 * that send nothing.
 */
package com.pelvero.base.util

import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import androidx.viewbinding.ViewBinding
import com.appNew.databinding.FragWebviewLayoutBinding
import com.appNew.databinding.WebvieiwLayoutBinding
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class JsResponseTest {
    /**
     * A running activity, needed to inflate the bindings and to construct responses that send.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    private fun parse(text: String) = JsonParser.parseString(text).asJsonObject

    @Test
    fun buildsStatusMsgAndData() {
        // Built with no activity or binding, it is used here only to build strings.
        val response = JsResponse()
        val data = JsonObject().apply { addProperty("id", 7) }

        val success = parse(response.createSuccessResponse(data))
        assertEquals(1, success["status"].asInt)
        assertEquals("success", success["msg"].asString)
        assertEquals(7, success["data"].asJsonObject["id"].asInt)

        // Data given as a string is kept as a JSON string value and is not parsed into an object.
        assertEquals("{\"a\":1}", parse(response.createSuccessResponse("{\"a\":1}"))["data"].asString)

        val message = parse(response.createSuccessMsg("saved"))
        assertEquals(1, message["status"].asInt)
        assertEquals("saved", message["msg"].asString)
        // With no data, the data field is an empty object rather than absent or null.
        assertEquals(JsonObject(), message["data"])

        val error = parse(response.createErrorMsg("denied"))
        assertEquals(0, error["status"].asInt)
        assertEquals("denied", error["msg"].asString)
        assertEquals(JsonObject(), error["data"])
    }

    @Test
    fun sendsThroughAnActivitysPage() {
        val binding = WebvieiwLayoutBinding.inflate(activity.layoutInflater)
        val response = JsResponse(activity, binding)
        response.sendSuccessToH5(JsonObject().apply { addProperty("id", 7) })
        // The whole message is inlined as a JavaScript object literal: status 1, msg success, data
        // {id:7}.
        assertEquals("javascript:receiveData({\"status\":1,\"msg\":\"success\",\"data\":{\"id\":7}})",
            shadowOf(binding.webView).lastEvaluatedJavascript)
    }

    @Test
    fun sendsThroughAFragmentsPage() {
        val binding = FragWebviewLayoutBinding.inflate(activity.layoutInflater)
        val response = JsResponse(activity, binding)
        response.sendErrorToH5("denied")
        assertEquals("javascript:receiveData(${response.createErrorMsg("denied")})",
            shadowOf(binding.webView).lastEvaluatedJavascript)
    }

    @Test
    fun sendsNothingWithoutAnActivityOrWithAnotherBinding() {
        val binding = WebvieiwLayoutBinding.inflate(activity.layoutInflater)
        JsResponse(null, binding).sendErrorToH5("denied")
        assertNull(shadowOf(binding.webView).lastEvaluatedJavascript)

        val other = WebView(activity)
        // A binding of neither layout type, even one whose root is a WebView, sends nothing and
        // logs an error under the WKLogUtils tag.
        JsResponse(activity, object : ViewBinding {
            override val root = other
        }).sendErrorToH5("denied")
        assertNull(shadowOf(other).lastEvaluatedJavascript)
        assertTrue(ShadowLog.getLogsForTag("WKLogUtils").any { it.msg == "未知的ViewBinding类型，无法调用JavaScript" })
    }
}
