/*
 * Holds one student card's pass, licence and holder data as a serializable value, and reads and
 * writes every timestamp as an ISO-8601 string. Each field but the last four defaults to null, so
 * input that omits them still decodes.
 */
package cz.calvavex.app.ui.studentCards

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * cardType, action, tone and qrCodeScheme have no default. With default Json settings they must be
 * present in the input, although qrCodeScheme may be null.
 */
@Serializable
data class StudentCard(
  // card info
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
  @Serializable(InstantIso8601Serializer::class)
  val validFrom: Instant? = null,
  @Serializable(InstantIso8601Serializer::class)
  val validTo: Instant? = null,
  val barcode: String? = null,
  val escEsi: String? = null,
  val licenceNumber: String? = null,
  @Serializable(InstantIso8601Serializer::class)
  val licenceValidTo: Instant? = null,

  // person info
  val firstName: String? = null,
  val lastName: String? = null,
  @Serializable(InstantIso8601Serializer::class)
  val birthDate: Instant? = null,
  val totpSecret: String? = null,
  @Serializable(InstantIso8601Serializer::class)
  val offlineValidTo: Instant? = null,
  val photoUrl: String? = null,

  val cardType: StudentCardType,
  val action: StudentCardAction,
  val tone: StudentCardTone,
  val qrCodeScheme: String?,
)
