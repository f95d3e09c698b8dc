package com.velvetro.ccframework.ccapi.apiclient

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Streaming

/**
 * Retrofit interface of the CCAPI content server, relative to the api server base URL. Both calls
 * take the authorization header as "Bearer <access token>".
 */
interface CCAPIClient {

    /**
     * The app object of the given app id. The body is JSON whose "data" object has the shape of
     * cc/app.json.
     */
    @GET("ccapi/app/{app_id}")
    fun getApp(@Header("Authorization") token: String, @Path("app_id") app_id: String): Call<ResponseBody?>

    /**
     * A zip archive of the content files that changed from version ver_id_curr to version
     * ver_id_new, with paths relative to the language folder (such as "ver.json" or
     * "menu/12.json").
     */
    @Streaming
    @GET("ccapi/zip/{ver_id_new}/{ver_id_curr}")
    fun getPartialZip(
        @Header("Authorization") token: String,
        @Path("ver_id_new") ver_id_new: String,
        @Path("ver_id_curr") ver_id_curr: String
    ): Call<ResponseBody?>
}
