package cz.calvavex.app.model

import kotlinx.serialization.Serializable

/**
 * A student card as the server sends it. Dates are ISO-8601 text, with or without an offset;
 * toStudentCard() parses them. Every field is nullable with a default, so absent keys decode to null.
 */
@Serializable
data class StudentCardDto(
    val cardId: Long? = null,
    val passId: Long? = null,
    val personId: Long? = null,
    val personNumber: Long? = null,
    val passTypeCode: String? = null,
    val passTypeName: String? = null,
    val cardTypeCode: String? = null,
    val cardTypeName: String? = null,
    val organizationId: Long? = null,
    val organizationName: String? = null,
    val validFrom: String? = null,
    val validTo: String? = null,
    val barcode: String? = null,
    val escEsi: String? = null,
    val licenceNumber: String? = null,
    val licenceValidTo: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val birthDate: String? = null,
    val totpSecret: String? = null,
    val offlineValidTo: String? = null,
    val photoUrl: String? = null,
    val qrCodeScheme: String? = null,
)
