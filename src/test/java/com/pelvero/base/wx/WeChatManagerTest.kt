/*
 * Checks WeChatManager's WeChat sharing and launching without WeChat: a dynamic proxy stands in
 * for IWXAPI and records each call, and a local HTTP server serves a 20x10 PNG, an HTML page and a
 * delayed PNG for the image downloads. Each test reads the single sendReq request from the record
 * and checks its fields, telling a downloaded thumbnail from the 48x48 logo by its decoded size.
 * Tests that download run in runBlocking and wait for the share to finish.
 */
package com.pelvero.base.wx

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WeChatManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** Every call made on [api], as the method's name and its arguments. */
    private val calls = mutableListOf<Pair<String, List<Any?>>>()
    /**
     * Returns true for every method whose return type is boolean, so calls such as sendReq report
     * success, and null for all others.
     */
    private val api = Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
        calls += method.name to (args?.toList() ?: emptyList())
        if (method.returnType == Boolean::class.javaPrimitiveType) true else null
    } as IWXAPI

    /**
     * Released by the test once its share has suspended; holds back the /later.png answer until
     * then.
     */
    private val released = CountDownLatch(1)
    private val served: ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    /**
     * Port 0 lets the system pick a free port on the loopback address; tests read it back from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/image.png") { exchange ->
            exchange.sendResponseHeaders(200, served.size.toLong())
            exchange.responseBody.use { it.write(served) }
        }
        // Answers 200 with an HTML body, so the download succeeds but the bytes are not an image.
        createContext("/page.html") { exchange ->
            val page = "<html><body>Not found</body></html>".toByteArray()
            exchange.sendResponseHeaders(200, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        // Answers only once the test thread, which is the caller's, has run on; else 503.
        createContext("/later.png") { exchange ->
            if (!released.await(5, TimeUnit.SECONDS)) return@createContext exchange.sendResponseHeaders(503, -1)
            exchange.sendResponseHeaders(200, served.size.toLong())
            exchange.responseBody.use { it.write(served) }
        }
        start()
    }
    private val imageUrl = "http://127.0.0.1:${server.address.port}/image.png"

    @After
    fun tearDown() = server.stop(0)

    /**
     * single throws unless exactly one sendReq call was recorded, so a test also fails on a
     * repeated send.
     */
    private fun sentRequest(): BaseReq = calls.single { it.first == "sendReq" }.second[0] as BaseReq

    /** Width and height of a thumbnail, to tell the downloaded image (20x10) from the logo (48x48). */
    private fun size(image: ByteArray): Pair<Int, Int> =
        BitmapFactory.decodeByteArray(image, 0, image.size).let { it.width to it.height }

    @Test
    fun regToWxRegistersAgainOnWeChatsRefreshBroadcast() {
        WeChatManager.regToWx(context)
        // regToWx creates its own api, which the test then swaps for the proxy so that the
        // re-registration is recorded.
        assertNotSame(api, WeChatManager.api)

        WeChatManager.api = api
        context.sendBroadcast(Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))
        // Idling the main looper delivers the broadcast to the receiver that regToWx registered.
        shadowOf(Looper.getMainLooper()).idle()
        // The refresh leads to exactly one call: registerApp with APP_ID.
        assertEquals(listOf("registerApp" to listOf(WeChatManager.APP_ID)), calls)
    }

    @Test
    fun openMiniProgramSendsALaunchRequest() {
        WeChatManager.api = api
        WeChatManager.openMiniProgram("gh_123", "pages/shop/index", 2)
        val req = sentRequest() as WXLaunchMiniProgram.Req
        assertEquals("gh_123", req.userName)
        assertEquals("pages/shop/index", req.path)
        assertEquals(2, req.miniprogramType)
    }

    @Test
    fun shareMiniProgramSendsACardWithTheDownloadedThumbnail() = runBlocking {
        // Here the api is passed in rather than read from WeChatManager.api.
        WeChatManager.shareMiniProgram(api, "gh_123", "pages/item", 1, "Title", "About",
            SendMessageToWX.Req.WXSceneTimeline, "https://example.com/item", imageUrl, context)
        val req = sentRequest() as SendMessageToWX.Req
        assertEquals("miniProgram", req.transaction)
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene)
        assertEquals("Title", req.message.title)
        assertEquals("About", req.message.description)
        // A 20 by 10 size shows the thumbnail is the downloaded image, not the logo.
        assertEquals(20 to 10, size(req.message.thumbData))
        val card = req.message.mediaObject as WXMiniProgramObject
        assertEquals("gh_123", card.userName)
        assertEquals("pages/item", card.path)
        assertEquals(1, card.miniprogramType)
        assertEquals("https://example.com/item", card.webpageUrl)
    }

    @Test
    fun webPageTypeSharingSendsThePageWithTheLogo() {
        WeChatManager.api = api
        WeChatManager.webPageTypeSharing("https://example.com/news", "News", "Today",
            SendMessageToWX.Req.WXSceneFavorite, context)
        val req = sentRequest() as SendMessageToWX.Req
        assertEquals("webpage", req.transaction)
        assertEquals(SendMessageToWX.Req.WXSceneFavorite, req.scene)
        assertEquals("https://example.com/news", (req.message.mediaObject as WXWebpageObject).webpageUrl)
        assertEquals("News", req.message.title)
        assertEquals("Today", req.message.description)
        // No image URL is given, and the thumbnail is the 48x48 logo.
        assertEquals(48 to 48, size(req.message.thumbData))
    }

    @Test
    fun imageTypeSharingSendsTheDownloadedImage() = runBlocking {
        WeChatManager.api = api
        WeChatManager.imageTypeSharing(imageUrl, SendMessageToWX.Req.WXSceneTimeline, context)
        val req = sentRequest() as SendMessageToWX.Req
        assertEquals("image", req.transaction)
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene)
        // Both the shared image and its thumbnail come from the download.
        assertEquals(20 to 10, size((req.message.mediaObject as WXImageObject).imageData))
        assertEquals(20 to 10, size(req.message.thumbData))
    }

    @Test
    fun aFailedDownloadSharesTheLogo() = runBlocking {
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // the connection is refused.
        val closedPort = ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        WeChatManager.api = api
        // The scene argument is left at its default.
        WeChatManager.imageTypeSharing("http://127.0.0.1:$closedPort/image.png", context = context)
        val req = sentRequest() as SendMessageToWX.Req
        assertEquals(48 to 48, size(req.message.thumbData))
        // Even when the download fails an image is shared, and its data is not empty.
        assertTrue((req.message.mediaObject as WXImageObject).imageData.isNotEmpty())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // decodes as a device does: null for a page
    fun aDownloadThatIsNoImageSharesTheLogo() = runBlocking {
        WeChatManager.api = api
        WeChatManager.imageTypeSharing("http://127.0.0.1:${server.address.port}/page.html", context = context)
        assertEquals(48 to 48, size((sentRequest() as SendMessageToWX.Req).message.thumbData))
    }

    @Test
    fun theDownloadLeavesTheCallersThreadFree() = runBlocking {
        WeChatManager.api = api
        // runBlocking has one thread, so the launched share and the test take turns on it.
        val share = launch {
            WeChatManager.imageTypeSharing("http://127.0.0.1:${server.address.port}/later.png", context = context)
        }
        yield()  // the share runs until its download suspends
        // Reached only if the download gave the thread back; had it blocked, the server would wait
        // out its five seconds and answer 503.
        released.countDown()
        share.join()
        // A 20x10 thumbnail shows that the delayed download completed after the release.
        assertEquals(20 to 10, size((sentRequest() as SendMessageToWX.Req).message.thumbData))
    }
}
