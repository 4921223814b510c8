// Stand-in for the app's server, which can't be reached from here: the sign-in service under
// GENERAL_URL (login page, auth/*, login_requests, student_cards, student photos, device_infos) and
// the CAS TOTP confirmation endpoint at CAS_URL. A small HTTP server (okhttp's MockWebServer) on a
// loopback port that keeps its own state and computes every answer from it: it issues unsigned JWTs
// (alg "none") with sub/name/email/exp claims and a TOTP secret with scratch codes, refreshes and
// revokes tokens (401 for an expired or unknown bearer token), keeps pending login requests, checks
// confirmation codes the way the app makes them (GoogleAuthenticator(secret.toByteArray())), serves
// student cards and PNG photos drawn here, and records every request. Bodies are the app's own DTOs.
package cz.calvavex.app.stub

import cz.calvavex.app.data.BaseApi
import cz.calvavex.app.model.AuthorizationRequestDto
import cz.calvavex.app.model.CancelResponseDto
import cz.calvavex.app.model.JwtPair
import cz.calvavex.app.model.LoginResultDto
import cz.calvavex.app.model.LogoutDto
import cz.calvavex.app.model.StudentCardDto
import cz.calvavex.app.model.TotpInfoDto
import cz.calvavex.app.model.UserDataDto
import dev.turingcomplete.kotlinonetimepassword.GoogleAuthenticator
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.modules.SerializersModule
import okhttp3.Headers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class ServerStandIn {
    /** One request as the server got it; [route] is one of the route names listed at [failNext]. */
    data class Recorded(val route: String?, val method: String, val path: String, val headers: Headers, val body: String)

    /** What `device_infos/update_token` got: the InstanceId header and the language body (null without body). */
    data class TokenUpdate(val instanceId: String?, val language: String?)

    private val server = MockWebServer()
    private val random = SecureRandom()
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        serializersModule = SerializersModule { contextual(Instant::class, InstantIso8601Serializer) }
    }

    // The signed-in user, as the sign-in page knows them.
    var name = "Jana Nováková"
    var email = "jana.novakova@example.cz"
    var username = "novakovaj"
    private val tokenLifetime: Duration = 1.hours

    /** The user's TOTP secret (Base32) and scratch codes, handed out by login_result. */
    val totpSecret: String = newSecret()
    val scratchCodes: List<Int> = List(5) { 10_000_000 + random.nextInt(90_000_000) }

    /** Pending login requests, oldest first; `login_requests` answers the oldest one (204 when none). */
    val pendingRequests: MutableList<AuthorizationRequestDto> = CopyOnWriteArrayList()
    val confirmedChannelIds: MutableList<String> = CopyOnWriteArrayList()
    val cancelledChannelIds: MutableList<String> = CopyOnWriteArrayList()

    /** Cards `student_cards` answers: by default one valid and one expired card of the user. */
    val cards: MutableList<StudentCardDto> = CopyOnWriteArrayList()
    val tokenUpdates: MutableList<TokenUpdate> = CopyOnWriteArrayList()
    val requests: MutableList<Recorded> = CopyOnWriteArrayList()

    /** While true, `login_requests` and `student_cards` answer 403 (user not allowed). */
    @Volatile var notAllowed = false

    private val loginTokens = mutableSetOf<String>()
    private val idTokens = mutableMapOf<String, Instant>()
    private val refreshTokens = mutableSetOf<String>()
    private val failures = mutableMapOf<String, ArrayDeque<Int>>()
    private var nextRequestId = 1

    val url: String get() = "http://127.0.0.1:${server.port}/api"

    /** The id token issued last (null before the first login). */
    var currentIdToken: String? = null
        private set
    var currentRefreshToken: String? = null
        private set

    init {
        val now = Clock.System.now()
        cards += card(cardId = 1001, typeCode = "ISIC", typeName = "ISIC student card", offlineValidTo = now + 30.days)
        cards += card(cardId = 1002, typeCode = "STUD", typeName = "Student card", offlineValidTo = now - 1.days)
    }

    fun start(port: Int): ServerStandIn = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    /**
     * The next [times] requests to [route] answer [code]. Routes: auth/login, auth/login_result,
     * auth/refresh_token, auth/delete, auth/user_data, login_requests, login_requests/cancel,
     * student_cards, student_cards2/photo, device_infos/update_token, cas.
     */
    @Synchronized
    fun failNext(route: String, code: Int = 500, times: Int = 1) {
        repeat(times) { failures.getOrPut(route) { ArrayDeque() }.addLast(code) }
    }

    /** Makes every id token issued so far expired: calls with them answer 401 until refreshed. */
    @Synchronized
    fun expireTokens() = idTokens.replaceAll { _, _ -> Clock.System.now() - 1.minutes }

    /** Adds a pending login request, as a web site asking for a login would; returns its channel id. */
    fun addLoginRequest(
        application: String = "Student information system",
        username: String = this.username,
        name: String = this.name,
        email: String = this.email,
        ipAddress: String = "192.0.2.15",
        browser: String = "Firefox 133 / Linux",
        requestedAt: Instant = Clock.System.now(),
        channelId: String = UUID.randomUUID().toString(),
    ): String {
        val at = requestedAt.toString()
        pendingRequests += AuthorizationRequestDto(
            application = application, browser = browser, channelId = channelId, createdAt = at, email = email,
            id = synchronized(this) { nextRequestId++ }, ipAddress = ipAddress, name = name,
            requestedAt = requestedAt, updatedAt = at, username = username,
        )
        return channelId
    }

    /** Recorded requests to [route] (see [failNext]), oldest first. */
    fun recorded(route: String): List<Recorded> = requests.filter { it.route == route }

    @Synchronized
    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: ""
        val rel = path.removePrefix("/api/")
        val parts = rel.split('/')
        val method = request.method ?: "GET"
        val body = request.body.clone().readUtf8()
        val route = when {
            path == CAS_PATH && method == "POST" -> "cas"
            !path.startsWith("/api/") -> null
            method == "GET" && rel in setOf("auth/login", "auth/user_data", "login_requests", "student_cards") -> rel
            method == "POST" && rel in setOf("auth/login_result", "auth/refresh_token", "device_infos/update_token") -> rel
            method == "DELETE" && rel == "auth/delete" -> rel
            method == "DELETE" && parts.size == 3 && rel.startsWith("login_requests/cancel/") -> "login_requests/cancel"
            method == "GET" && parts.size == 3 && parts[0] == "student_cards2" && parts[2] == "photo" -> "student_cards2/photo"
            else -> null
        }
        requests += Recorded(route, method, path, request.headers, body)
        if (route == null) return error(404, "no such endpoint: $method $path")
        failures[route]?.removeFirstOrNull()?.let { return error(it, "failure asked for $route") }
        val bearer = request.getHeader("Authorization")?.substringAfter(' ', "")
        return when (route) {
            "auth/login" -> {
                val token = jwt("login", Clock.System.now() + 10.minutes)
                loginTokens += token
                MockResponse().setResponseCode(302).setHeader("Location", "$url/auth/login_result?token=$token")
            }
            "auth/login_result" -> {
                if (bearer == null || !loginTokens.remove(bearer)) return error(401, "unknown login token")
                ok(LoginResultDto(issueTokens(), TotpInfoDto(scratchCodes, totpSecret)))
            }
            "auth/refresh_token" -> {
                val refresh = runCatching { json.decodeFromString<BaseApi.RefreshTokenReqDto>(body).refreshToken }.getOrNull()
                if (refresh == null || !refreshTokens.remove(refresh)) return error(401, "unknown refresh token")
                val pair = issueTokens()
                ok(BaseApi.RefreshTokenResDto(refreshToken = pair.refrestToken, idToken = pair.idToken))
            }
            "cas" -> confirm(body)
            else -> {
                val expiry = bearer?.let { idTokens[it] }
                if (expiry == null || expiry < Clock.System.now()) return error(401, "expired or unknown token")
                authorized(route, parts, request, body)
            }
        }
    }

    private fun authorized(route: String, parts: List<String>, request: RecordedRequest, body: String): MockResponse = when (route) {
        "login_requests" -> when {
            notAllowed -> error(403, "not allowed")
            pendingRequests.isEmpty() -> MockResponse().setResponseCode(204)
            else -> ok(pendingRequests.first())
        }
        "login_requests/cancel" -> {
            val pending = pendingRequests.firstOrNull { it.channelId == parts[2] }
            if (pending == null) {
                error(404, "no pending request ${parts[2]}")
            } else {
                pendingRequests.remove(pending)
                cancelledChannelIds += parts[2]
                ok(cancelResponse(parts[2]))
            }
        }
        "auth/delete" -> {
            idTokens.clear()
            refreshTokens.clear()
            ok(logoutResponse())
        }
        "auth/user_data" -> ok(userData())
        "student_cards" -> if (notAllowed) error(403, "not allowed") else ok(cards.toList())
        "student_cards2/photo" -> cards.firstOrNull { it.cardId == parts[1].toLongOrNull() }
            ?.let { MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(photo(it.cardId!!))) }
            ?: error(404, "no card ${parts[1]}")
        "device_infos/update_token" -> {
            val language = runCatching { json.decodeFromString<BaseApi.UpdateTokenReqDto>(body).language }.getOrNull()
            tokenUpdates += TokenUpdate(request.getHeader("InstanceId"), language)
            ok(buildJsonObject { put("instance_id", request.getHeader("InstanceId")); put("language", language) })
        }
        else -> error(404, "no such endpoint")
    }

    // CAS accepts the code of the current or the previous 30-second step, as TOTP servers do.
    private fun confirm(body: String): MockResponse {
        val dto = runCatching { json.decodeFromString<BaseApi.LoginRequestConfirmationDto>(body) }.getOrNull()
            ?: return error(400, "bad body")
        val request = pendingRequests.firstOrNull { it.channelId == dto.channelId }
            ?: return error(404, "no pending request ${dto.channelId}")
        if (dto.principalId != request.username) return error(403, "principal does not match the request")
        val authenticator = GoogleAuthenticator(totpSecret.toByteArray())
        val now = System.currentTimeMillis()
        val code = dto.code ?: ""
        if (!authenticator.isValid(code, Date(now)) && !authenticator.isValid(code, Date(now - 30_000))) {
            return error(403, "invalid code")
        }
        pendingRequests.remove(request)
        confirmedChannelIds += request.channelId!!
        return ok(buildJsonObject { put("channelId", request.channelId); put("confirmed", true) })
    }

    /** A card of the user; its QR scheme carries `{totp}`, which the app fills with the card secret's code. */
    fun card(cardId: Long, typeCode: String, typeName: String, offlineValidTo: Instant): StudentCardDto {
        val now = Clock.System.now()
        return StudentCardDto(
            cardId = cardId, passId = cardId + 5000, personId = 77, personNumber = 100_077,
            passTypeCode = typeCode, passTypeName = typeName, cardTypeCode = typeCode, cardTypeName = typeName,
            organizationId = 11, organizationName = "Charles University", validFrom = (now - 300.days).toString(),
            validTo = (now + 365.days).toString(), barcode = "2900${cardId}77", escEsi = UUID.randomUUID().toString(),
            licenceNumber = "S420${cardId}0077", licenceValidTo = (now + 365.days).toString(),
            firstName = name.substringBefore(' '), lastName = name.substringAfter(' ', ""),
            birthDate = "2002-04-17T00:00:00", totpSecret = newSecret(),
            offlineValidTo = offlineValidTo.toString(), photoUrl = null,
            qrCodeScheme = "https://cards.example/verify?card=$cardId&totp={totp}",
        )
    }

    private fun cancelResponse(channelId: String) = CancelResponseDto(channelId = channelId, message = "cancelled")

    private fun logoutResponse() = LogoutDto(message = "$username signed out", success = true)

    private fun userData() = UserDataDto(name = name, email = email, username = username)

    private fun issueTokens(): JwtPair {
        val idToken = jwt("id", Clock.System.now() + tokenLifetime)
        val refreshToken = jwt("refresh", Clock.System.now() + 30.days)
        idTokens[idToken] = Clock.System.now() + tokenLifetime
        refreshTokens += refreshToken
        currentIdToken = idToken
        currentRefreshToken = refreshToken
        return JwtPair(idToken = idToken, refrestToken = refreshToken)
    }

    private fun newSecret() = String(GoogleAuthenticator.createRandomSecretAsByteArray())

    private fun jwt(use: String, expiresAt: Instant): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val payload = buildJsonObject {
            put("sub", username)
            put("name", name)
            put("email", email)
            put("preferred_username", username)
            put("token_use", use)
            put("iat", Clock.System.now().epochSeconds)
            put("exp", expiresAt.epochSeconds)
            put("jti", UUID.randomUUID().toString())
        }
        return encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
            encoder.encodeToString(payload.toString().toByteArray()) + "."
    }

    // A passport-style picture: a head and shoulders on a background coloured by the card id.
    private fun photo(cardId: Long): ByteArray {
        val image = BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.getHSBColor((cardId % 360) / 360f, 0.35f, 0.9f)
        g.fillRect(0, 0, 120, 160)
        g.color = Color(70, 70, 90)
        g.fillOval(35, 30, 50, 60)
        g.fillOval(10, 100, 100, 110)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private inline fun <reified T> ok(value: T) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(json.encodeToString(value))

    private fun error(code: Int, message: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(buildJsonObject { put("status", code); put("message", message) }.toString())

    companion object {
        const val CAS_PATH = "/cas/actuator/totpNotification/notify"

        /**
         * A stand-in with fresh state on the port of the `security.generalUrl` setting (surefire sets it for
         * di/AppModule.kt), replacing the one started before, which may belong to another Robolectric sandbox.
         */
        fun fresh(): ServerStandIn {
            (System.getProperties()["security.standin"] as? java.io.Closeable)?.close()
            val server = ServerStandIn().start(java.net.URI(System.getProperty("security.generalUrl")).port)
            System.getProperties()["security.standin"] = server.server
            return server
        }
    }
}
