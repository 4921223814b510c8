package cz.calvavex.app.di

import android.app.Application
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import coil.ImageLoader
import coil.disk.DiskCache
import cz.calvavex.app.data.AuthRepository
import cz.calvavex.app.data.AuthRepositoryImpl
import cz.calvavex.app.data.BaseApi
import cz.calvavex.app.data.DataStoreRepository
import cz.calvavex.app.data.DataStoreRepositoryImpl
import cz.calvavex.app.data.MainRepository
import cz.calvavex.app.data.MainRepositoryImpl
import cz.calvavex.app.data.StudentCardsRepository
import cz.calvavex.app.data.StudentCardsRepositoryImpl
import cz.calvavex.app.network.AuthInterceptor
import cz.calvavex.app.utils.CryptoManager
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Base address for the app's general API calls, kept apart from the authentication server address.
 * The system properties "security.generalUrl" and "security.casUrl" replace them, e.g. in tests.
 */
val GENERAL_URL = System.getProperty("security.generalUrl", "https://api.example/api")
val CAS_URL = System.getProperty("security.casUrl", "https://auth.example/cas/actuator/totpNotification/notify")

/**
 * 20 MiB: 20 * 1024 * 1024 = 20,971,520 bytes for the student card photo cache.
 */
private const val StudentCardPhotoCacheSizeBytes = 20L * 1024 * 1024

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "DATA_STORE")

interface AppModule {
    val dataStoreRepository: DataStoreRepository
    val authRepository: AuthRepository
    val mainRepository: MainRepository
    val studentCardsRepository: StudentCardsRepository
    val cryptoManager: CryptoManager
    /** Client of the token refresh calls; it has no AuthInterceptor, so a refresh never recurses. */
    val httpClientRefresh: OkHttpClient
    val studentCardImageLoader: ImageLoader
}

/**
 * Parts are made on first use, so nothing here reads App.appModule before it is assigned.
 */
class AppModuleImpl(private val app: Application) : AppModule {

    private val json = Json {
        ignoreUnknownKeys = true
        serializersModule = SerializersModule { contextual(Instant::class, InstantIso8601Serializer) }
    }

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().addInterceptor(AuthInterceptor()).build()
    }

    override val httpClientRefresh: OkHttpClient by lazy { OkHttpClient.Builder().build() }

    // Paths in BaseApi are relative, so the base URL needs its trailing slash.
    private fun retrofit(client: OkHttpClient): BaseApi = Retrofit.Builder()
        .baseUrl("$GENERAL_URL/")
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(BaseApi::class.java)

    private val api: BaseApi by lazy { retrofit(httpClient) }
    private val refresTokehApi: BaseApi by lazy { retrofit(httpClientRefresh) }

    override val dataStoreRepository: DataStoreRepository by lazy { DataStoreRepositoryImpl(app.dataStore) }
    override val authRepository: AuthRepository by lazy {
        AuthRepositoryImpl(api, refresTokehApi, dataStoreRepository)
    }
    override val mainRepository: MainRepository by lazy { MainRepositoryImpl(api, dataStoreRepository) }
    override val studentCardsRepository: StudentCardsRepository by lazy {
        StudentCardsRepositoryImpl(api, dataStoreRepository)
    }
    override val cryptoManager: CryptoManager by lazy { CryptoManager(app) }

    // Photos come from the API, so they load through the client that signs requests.
    override val studentCardImageLoader: ImageLoader by lazy {
        ImageLoader.Builder(app)
            .okHttpClient(httpClient)
            .diskCache {
                DiskCache.Builder()
                    .directory(app.cacheDir.resolve("student_card_photos"))
                    .maxSizeBytes(StudentCardPhotoCacheSizeBytes)
                    .build()
            }
            .build()
    }
}
