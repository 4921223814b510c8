/*
 * Declares the source of student cards and turns their network records into display models. Blank
 * text becomes null, date strings become instants, and the card kind, photo address, action and
 * tone are derived. toStudentCard drives the private helpers. Date strings are first read as
 * instants that carry an offset, then as Prague local times. Expiry is judged against the clock
 * when the record is mapped, so mapping the same record later can change its result from Active to
 * Expired.
 */
package cz.calvavex.app.data

import cz.calvavex.app.di.GENERAL_URL
import cz.calvavex.app.model.StudentCardDto
import cz.calvavex.app.ui.studentCards.StudentCard
import cz.calvavex.app.ui.studentCards.StudentCardAction
import cz.calvavex.app.ui.studentCards.StudentCardTone
import cz.calvavex.app.ui.studentCards.StudentCardType
import cz.calvavex.app.utils.Resource
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

interface StudentCardsRepository {
    fun getStudentCards(): Flow<Resource<List<StudentCard>>>
}

/**
 * This zone applies only to date-time strings with no offset; strings that carry an offset keep
 * their own.
 */
private val StudentCardsDateTimeZone = TimeZone.of("Europe/Prague")

internal fun StudentCardDto.toStudentCard(): StudentCard {
    val parsedOfflineValidTo = offlineValidTo.toInstantOrNull()
    // Each mapping takes a fresh Clock.System.now() reading. A missing or unparsable
    // offlineValidTo counts as not expired, so it yields ShowQrCode with Active.
    val isExpired = parsedOfflineValidTo != null && parsedOfflineValidTo < Clock.System.now()
    return StudentCard(
        cardId = cardId,
        passId = passId,
        personId = personId,
        personNumber = personNumber,
        passTypeCode = passTypeCode.takeIfNotBlank(),
        passTypeName = passTypeName.takeIfNotBlank(),
        cardTypeCode = cardTypeCode.takeIfNotBlank(),
        cardTypeName = cardTypeName.takeIfNotBlank(),
        organizationId = organizationId,
        organizationName = organizationName.takeIfNotBlank(),
        validFrom = validFrom.toInstantOrNull(),
        validTo = validTo.toInstantOrNull(),
        barcode = barcode.takeIfNotBlank(),
        escEsi = escEsi.takeIfNotBlank(),
        licenceNumber = licenceNumber.takeIfNotBlank(),
        licenceValidTo = licenceValidTo.toInstantOrNull(),
        firstName = firstName.takeIfNotBlank(),
        lastName = lastName.takeIfNotBlank(),
        birthDate = birthDate.toInstantOrNull(),
        totpSecret = totpSecret.takeIfNotBlank(),
        offlineValidTo = offlineValidTo.toInstantOrNull(),
        photoUrl = resolvePhotoUrl(),
        cardType = resolveCardType(),
        action = if (isExpired) StudentCardAction.RefreshData else StudentCardAction.ShowQrCode,
        tone = if (isExpired) StudentCardTone.Expired else StudentCardTone.Active,
        qrCodeScheme = qrCodeScheme,
    )
}

/**
 * The checks run in order on one lowercased string built from the four type fields, so text
 * containing both itic and isic gives ITIC. For example, ALIVE with pass name Student joins to
 * "alive student", which gives STUD_ALIVE. If nothing matches, including when all four fields are
 * null, the result is STUD.
 */
private fun StudentCardDto.resolveCardType(): StudentCardType {
    val normalized = listOfNotNull(cardTypeCode, cardTypeName, passTypeCode, passTypeName)
        .joinToString(separator = " ")
        .lowercase()

    return when {
        normalized.contains("itic") -> StudentCardType.ITIC
        normalized.contains("isic") -> StudentCardType.ISIC
        normalized.contains("alive") &&
            (normalized.contains("stud") || normalized.contains("student")) -> StudentCardType.STUD_ALIVE
        normalized.contains("alive") -> StudentCardType.ALIVE
        normalized.contains("zam") || normalized.contains("employee") -> StudentCardType.ZAME
        else -> StudentCardType.STUD
    }
}

private fun StudentCardDto.resolvePhotoUrl(): String? {
    val apiPhotoUrl = photoUrl.takeIfNotBlank()
    // Absolute values that start with http, which also covers https, are returned unchanged.
    if (apiPhotoUrl != null && apiPhotoUrl.startsWith("http")) {
        return apiPhotoUrl
    }
    // Without an absolute URL, build the photo endpoint from the card id
    val selectedCardId = cardId ?: return apiPhotoUrl
    // For cardId 42 this yields GENERAL_URL followed by /student_cards2/42/photo.
    return "${GENERAL_URL}/student_cards2/$selectedCardId/photo"
}

/**
 * Null and whitespace-only strings both become null, so the model never holds blank text.
 */
private fun String?.takeIfNotBlank(): String? =
    this?.takeIf { it.isNotBlank() }

// Values without an offset are read as local time in the Prague zone
private fun String?.toInstantOrNull(): Instant? {
    val value = takeIfNotBlank() ?: return null
    // An instant with an offset is tried first and a local date-time second. Text that neither
    // parser accepts becomes null instead of throwing.
    return value.parseInstantOrNull() ?: value.parseLocalDateTimeOrNull()?.toInstant(StudentCardsDateTimeZone)
}

/**
 * Unlike the helpers below, this does not catch parse errors, so malformed input throws. It is
 * used for fixed sample values.
 */
internal fun previewInstant(value: String): Instant =
    Instant.parse(value)

private fun String.parseInstantOrNull(): Instant? =
    try {
        // The parse failure for malformed text is a RuntimeException, and catching it here maps
        // that failure to null.
        Instant.parse(this)
    } catch (_: RuntimeException) {
        null
    }

private fun String.parseLocalDateTimeOrNull(): LocalDateTime? =
    try {
        LocalDateTime.parse(this)
    } catch (_: RuntimeException) {
        null
    }
