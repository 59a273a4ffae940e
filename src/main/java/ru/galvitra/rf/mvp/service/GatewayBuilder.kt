/*
 * Builds the network clients for the chatbot server: a SignalR hub connection to its chat socket,
 * and a Retrofit ChatApiService under its api path. Every URL derives from one server address read
 * from the chatbot.url system property, with a built-in fallback. buildApi stores two config
 * strings from resources, and the OkHttp interceptor appends them to every request.
 */
package ru.galvitra.rf.mvp.service

import android.content.Context
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import ru.galvitra.rf.R

object GatewayBuilder {
    /**
     * The address must end in a slash, since api/ and chat are appended directly and Retrofit
     * requires a base URL ending in a slash.
     */
    private val SERVER_URL = System.getProperty("chatbot.url", "https://api.chatbot.example/chatbotfnsapi/")
    private val BASE_URL = SERVER_URL + "api/"
    private val SOCKET_URL = SERVER_URL + "chat"
    private const val SYSTEM = "system"
    private const val SOURCE = "source"

    /**
     * Shared by every client built here and overwritten by each buildApi call. A request that
     * reads them before the first call fails on the uninitialized lateinit.
     */
    private lateinit var system_config: String
    private lateinit var source_config: String

    fun buildHubConnection(): HubConnection {
        return HubConnectionBuilder.create(SOCKET_URL)
            .build()
    }

    fun buildApi(context: Context): ChatApiService {
        system_config = context.getString(R.string.system_config)
        source_config = context.getString(R.string.source_config)
        return getRetrofit(getOkHttpClient())
            .create(ChatApiService::class.java)
    }

    private fun getOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor { chain ->
                val original = chain.request()
                val originalHttpUrl = original.url()

                // Appends system and source to the query string, so ChatbotV2?userQuestion=hi
                // becomes ChatbotV2?userQuestion=hi&system=…&source=…, while the method, headers
                // and body stay unchanged.
                val url = originalHttpUrl.newBuilder()
                    .addQueryParameter(SYSTEM, system_config)
                    .addQueryParameter(SOURCE, source_config)
                    .build()

                val requestBuilder = original.newBuilder().url(url)
                chain.proceed(requestBuilder.build())
            }
            .build()
    }

    private fun getRetrofit(client: OkHttpClient): Retrofit {
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
    }
}
