/*
 * Builds the Retrofit ApiService. The three public entries differ only in the base URL and whether
 * one extra OkHttp interceptor is added, and all of them go through build. Each call creates a new
 * OkHttpClient and Retrofit instance, so services built separately share no connection pool.
 */
package com.sollevia.retrofitutilskt

import android.content.Context
import io.reactivex.schedulers.Schedulers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Builds the ApiService. Calls run on io; the scalars converter comes before Gson so that String
 * bodies and responses pass as they are.
 */
object NearbyApi {

    fun create(context: Context): ApiService = createWithBaseUrl(context, ApiService.baseUrl)

    fun createWithBaseUrl(context: Context, baseUrl: String): ApiService =
            build(baseUrl, OkHttpClient.Builder().build())

    /**
     * The interceptor, for example a HeaderInterceptor, runs for every call made through the
     * returned service.
     */
    fun createWithInterceptor(context: Context, baseUrl: String, interceptor: Interceptor): ApiService =
            build(baseUrl, OkHttpClient.Builder().addInterceptor(interceptor).build())

    /**
     * Retrofit tries converters in the order they were added, so the first factory to accept a
     * type wins. createWithScheduler subscribes each call on io. Results are also delivered on
     * that thread unless the caller moves them, for example with MainSchedulers.ioToMain.
     */
    private fun build(baseUrl: String, client: OkHttpClient): ApiService =
            Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                    .build()
                    .create(ApiService::class.java)
}
