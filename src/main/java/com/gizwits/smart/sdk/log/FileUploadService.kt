/*
 * Declares a Retrofit endpoint that sends a log file, feedback text and device details as one
 * multipart POST. Retrofit generates the implementation, and the relative path is resolved against
 * its base URL.
 */
package com.gizwits.smart.sdk.log

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface FileUploadService {
    /**
     * The file part has no name here, so its field name and filename come from how the
     * MultipartBody.Part was built. Each other RequestBody becomes a part named by its annotation.
     * The returned Call sends nothing until it is executed or enqueued.
     */
    @Multipart
    @POST("uploadlog")
    fun feedback(@Header("X-Gizwits-Application-Id") appidHeader:String, @Header("X-Gizwits-Authorization") auth:String, @Header("timestamp") timestamp:String,
                 @Part file: MultipartBody.Part?,
                 @Part("content") content: RequestBody,
                 @Part("contact") contact: RequestBody,
                 @Part("version") version: RequestBody,
                 @Part("appid") appid: RequestBody,
                 @Part("uid") uid: RequestBody,
                 @Part("os") os: RequestBody,
                 @Part("osversion") osversion: RequestBody,
                 @Part("phonemodel") phonemodel: RequestBody):Call<ResponseBody>
}
