/*
 * Wraps the WeChat Open SDK so the app can register with WeChat, launch a mini program, and share
 * mini-program cards, web pages and images. regToWx must run first, because it assigns the api
 * field that openMiniProgram, webPageTypeSharing and imageTypeSharing send through;
 * shareMiniProgram takes its own api instead. Each share builds a media object, wraps it in a
 * WXMediaMessage whose thumbnail comes from compressBitmap, and sends a SendMessageToWX.Req.
 * Remote images pass through downloadImage, which returns the app logo on any error.
 */
package com.pelvero.base.wx

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import com.appNew.R
import com.chat.base.utils.WKLogUtils
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object WeChatManager {

    @JvmStatic
    lateinit var api: IWXAPI

    const val APP_ID = "YOUR_WECHAT_APP_ID"

    @JvmStatic
    fun regToWx(context: Context) {
        // 通过 WX api 工厂类，获取 IWXAPI 实例
        api = WXAPIFactory.createWXAPI(context, APP_ID, true)

        // 将应用的 appID 注册到微信
        api.registerApp(APP_ID)

        //建议动态监听微信启动广播进行注册
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later, this receiver re-registers the app id each time WeChat's
            // refresh broadcast arrives. It is exported so that a broadcast sent from WeChat's own
            // process can reach it.
            context.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    api.registerApp(APP_ID)
                }
            }, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"), Context.RECEIVER_EXPORTED)
        }
    }

    /**
     * Launches the mini program whose original id is orgAppId; with the defaults it opens
     * pages/index/index of the release build.
     */
    @JvmStatic
    fun openMiniProgram(orgAppId: String, path: String = "pages/index/index", miniProgramType: Int = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE) {
        val req = WXLaunchMiniProgram.Req().apply {
            userName = orgAppId
            this.path = path
            this.miniprogramType = miniProgramType
        }
        api.sendReq(req)
    }

    /**
     * This uses the api argument, not the object's api field. It suspends until the thumbnail
     * download, which runs on a thread of its own, finishes.
     */
    @JvmStatic
    suspend fun shareMiniProgram(
        api : IWXAPI,
        orgAppId: String,  // 原始ID
        path: String = "pages/index/index",
        miniProgramType: Int = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE,
        title: String,  // 标题
        description: String,  // 描述
        targetScene: Int = SendMessageToWX.Req.WXSceneSession,
        webpageUrl: String,  // 兼容低版本的网页链接
        thumbUrl: String,
        context: Context
    ) {
        // A failed download comes back as the logo bitmap rather than as an exception, so the card
        // still gets a thumbnail.
        val thumbBmp = downloadImage(thumbUrl,context)

        val miniProgramObj = WXMiniProgramObject()
        miniProgramObj.webpageUrl = webpageUrl  // 兼容低版本的网页链接
        miniProgramObj.miniprogramType = miniProgramType  // 正式版:0，测试版:1，体验版:2
        miniProgramObj.userName = orgAppId  // 原始ID
        miniProgramObj.path = path  // 路径

        val msg = WXMediaMessage(miniProgramObj).apply {
            this.title = title  // 标题
            this.description = description  // 描述
            // compressBitmap recycles thumbBmp, so thumbBmp must not be used after this line.
            this.thumbData = compressBitmap(thumbBmp)  // 设置缩略图
        }

        val req = SendMessageToWX.Req().apply {
            // A fixed label per share type, so every request of the same kind carries the same
            // transaction value.
            this.transaction = "miniProgram"
            this.message = msg
            this.scene = targetScene  // 目标场景
        }

        api.sendReq(req)
    }

    @JvmStatic
    fun webPageTypeSharing(
        webpageUrl: String,  // 目标链接
        title: String,  // 标题
        description: String,  // 描述
        targetScene: Int = SendMessageToWX.Req.WXSceneSession,
        context: Context
    ) {
        // 初始化 WXWebpageObject，设置目标链接
        val webpage = WXWebpageObject().apply {
            this.webpageUrl = webpageUrl
        }

        // 构造 WXMediaMessage 对象
        val msg = WXMediaMessage(webpage).apply {
            this.title = title  // 设置标题
            this.description = description  // 设置描述

            // 尝试加载资源中的缩略图
            val thumbBmp = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_logo)
            // The logo is decoded afresh on each call because compressBitmap recycles the bitmap
            // it is given.
            this.thumbData = compressBitmap(thumbBmp)  // 设置缩略图
        }

        // 构造 SendMessageToWX.Req 请求
        val req = SendMessageToWX.Req().apply {
            this.transaction = "webpage"  // 事务标识
            this.message = msg  // 设置消息内容
            this.scene = targetScene  // 设置目标场景
        }

        // 发送请求至微信
        api.sendReq(req)
    }

    @JvmStatic
    suspend fun imageTypeSharing(
        imageUrl: String,
        targetScene: Int = SendMessageToWX.Req.WXSceneSession,
        context: Context
    ) {
        // 下载图片
        val bitmap = downloadImage(imageUrl, context)
        // The image object is built before compressBitmap runs, because compressBitmap recycles
        // this same bitmap.
        val imgObj = WXImageObject(bitmap)

        // 构造消息
        val msg = WXMediaMessage(imgObj).apply {
            this.thumbData = compressBitmap(bitmap)  // 设置缩略图
        }

        // 构造请求
        val req = SendMessageToWX.Req().apply {
            this.transaction = "image"  // 事务标识
            this.message = msg  // 设置消息内容
            this.scene = targetScene  // 设置目标场景
        }

        // 发送请求至微信
        api.sendReq(req)
    }


    // 下载图片，失败时返回默认图像；下载在自己的线程上进行，不阻塞调用方的线程
    private suspend fun downloadImage(url: String, context: Context): Bitmap = suspendCoroutine { continuation ->
        thread {
            // The continuation must be resumed exactly once. The success path resumes with the
            // decoded bitmap; every exception, including the IOException thrown below, reaches the
            // catch, which resumes with the logo.
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.doInput = true
                connection.connect()
                val inputStream = connection.inputStream
                val bitmap = BitmapFactory.decodeStream(inputStream)
                inputStream.close()  // 及时关闭流
                // Content that is no image decodes to null: a failed download like any other.
                continuation.resume(bitmap ?: throw IOException("Not an image: $url"))
            } catch (e: Exception) {
                // 日志记录异常信息
                WKLogUtils.e("DownloadImage", "Error downloading image: ${e.message}", e)
                // Example: a URL that returns an HTML page decodes to null, the IOException lands
                // here, and the caller receives the logo.
                continuation.resume(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_logo))  // 加载默认图像
            }
        }
    }

    // 尝试将图片压缩到 maxSizeKB（默认 32KB）以内
    private fun compressBitmap(bitmap: Bitmap, maxSizeKB: Int = 32): ByteArray {
        val outputStream = ByteArrayOutputStream()
        var quality = 100
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, outputStream)

        // Integer division means the 32 KB limit admits up to 33,791 bytes: 33,791 / 1024 is 32
        // and passes, while 33,792 gives 33 and loops. The loop runs at most nine times, taking
        // quality from 90 down to 10.
        while (outputStream.toByteArray().size / 1024 > maxSizeKB && quality > 10) {
            outputStream.reset()
            quality -= 10
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, outputStream)
        }

        if (outputStream.toByteArray().size / 1024 > maxSizeKB) {
            // As a last resort, a fixed 150x150 copy, stretched regardless of aspect ratio,
            // replaces whatever the loop produced. Its size is not checked again.
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true)
            outputStream.reset()
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            scaledBitmap.recycle()
        }

        // 正确地回收 bitmap
        if (!bitmap.isRecycled) {
            // The caller's bitmap is recycled on every path, so no caller may draw or compress it
            // afterwards.
            bitmap.recycle()
        }

        return outputStream.toByteArray()
    }

    /**
     * Encodes at full PNG quality with no size limit and recycles its input, like the first step
     * of compressBitmap.
     */
    private fun bmpToByteArray(bmp: Bitmap): ByteArray {
        val output = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output)
        //回收bitmap空间
        if (!bmp.isRecycled) {
            bmp.recycle()
        }
        return output.toByteArray()
    }

}
