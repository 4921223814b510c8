/*
 * Supplies six fixed sample cards through the student-card repository interface, one for each card
 * type, with no network call. Collecting the flow emits a single Success holding the whole list
 * and then completes. There is no Loading or Error step, so a screen waiting for a loading state
 * sees none. The first card is active and the other five are expired, so both action and tone
 * pairs appear.
 */
package cz.calvavex.app.data

import cz.calvavex.app.ui.studentCards.StudentCard
import cz.calvavex.app.ui.studentCards.StudentCardAction
import cz.calvavex.app.ui.studentCards.StudentCardTone
import cz.calvavex.app.ui.studentCards.StudentCardType
import cz.calvavex.app.utils.Resource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Any screen built on StudentCardsRepository can use this in place of the mapped network data,
 * since it implements the same single method.
 */
class MockStudentCardsRepository : StudentCardsRepository {

    /**
     * The flow block runs anew for each collector, so every collection builds a fresh list and
     * emits it once.
     */
    override fun getStudentCards(): Flow<Resource<List<StudentCard>>> = flow {
        // All samples share the same card number, holder and identifier, along with validity and
        // issue date. Only id, the type strings, cardLabel, type, expiration, action and tone
        // vary. Card 1 pairs ShowQrCode with Active, just as toStudentCard does for an unexpired
        // card. Cards 2 to 6 have an expiration equal to their issue date and pair RefreshData
        // with Expired, the pair toStudentCard picks when offlineValidTo has passed. The type
        // fields are set by hand here and are not derived by resolveCardType. STUD_ALIVE and ALIVE
        // share the ALIVE label, and only cardType and type tell them apart.
        val cards = listOf(
            StudentCard(
                id = 1,
                cardId = "84729103",
                studentId = MockAliveId,
                studentFirstName = "Klara",
                cardType = "STUD",
                cardLabel = "ISIC",
                cardLogoUrl = "",
                validity = previewInstant("2026-12-31T00:00:00Z"),
                issueDate = previewInstant("2024-12-31T00:00:00Z"),
                expiration = previewInstant("2026-12-31T00:00:00Z"),
                studentLastName = "Novakova",
                type = StudentCardType.STUD,
                action = StudentCardAction.ShowQrCode,
                tone = StudentCardTone.Active,
            ),
            StudentCard(
                id = 2,
                cardId = "84729103",
                studentId = MockAliveId,
                studentFirstName = "Klara",
                cardType = "ZAME",
                cardLabel = "ISIC",
                cardLogoUrl = "",
                validity = previewInstant("2026-12-31T00:00:00Z"),
                issueDate = previewInstant("2024-12-31T00:00:00Z"),
                expiration = previewInstant("2024-12-31T00:00:00Z"),
                studentLastName = "Novakova",
                type = StudentCardType.ZAME,
                action = StudentCardAction.RefreshData,
                tone = StudentCardTone.Expired,
            ),
            StudentCard(
                id = 3,
                cardId = "84729103",
                studentId = MockAliveId,
                studentFirstName = "Klara",
                cardType = "ISIC",
                cardLabel = "ISIC",
                cardLogoUrl = "",
                validity = previewInstant("2026-12-31T00:00:00Z"),
                issueDate = previewInstant("2024-12-31T00:00:00Z"),
                expiration = previewInstant("2024-12-31T00:00:00Z"),
                studentLastName = "Novakova",
                type = StudentCardType.ISIC,
                action = StudentCardAction.RefreshData,
                tone = StudentCardTone.Expired,
            ),
            StudentCard(
                id = 4,
                cardId = "84729103",
                studentId = MockAliveId,
                studentFirstName = "Klara",
                cardType = "ITIC",
                cardLabel = "ITIC",
                cardLogoUrl = "",
                validity = previewInstant("2026-12-31T00:00:00Z"),
                issueDate = previewInstant("2024-12-31T00:00:00Z"),
                expiration = previewInstant("2024-12-31T00:00:00Z"),
                studentLastName = "Novakova",
                type = StudentCardType.ITIC,
                action = StudentCardAction.RefreshData,
                tone = StudentCardTone.Expired,
            ),
            StudentCard(
                id = 5,
                cardId = "84729103",
                studentId = MockAliveId,
                studentFirstName = "Klara",
                cardType = "STUD_ALIVE",
                cardLabel = "ALIVE",
                cardLogoUrl = "",
                validity = previewInstant("2026-12-31T00:00:00Z"),
                issueDate = previewInstant("2024-12-31T00:00:00Z"),
                expiration = previewInstant("2024-12-31T00:00:00Z"),
                studentLastName = "Novakova",
                type = StudentCardType.STUD_ALIVE,
                action = StudentCardAction.RefreshData,
                tone = StudentCardTone.Expired,
            ),
            StudentCard(
                id = 6,
                cardId = "84729103",
                studentId = MockAliveId,
                studentFirstName = "Klara",
                cardType = "ALIVE",
                cardLabel = "ALIVE",
                cardLogoUrl = "",
                validity = previewInstant("2026-12-31T00:00:00Z"),
                issueDate = previewInstant("2024-12-31T00:00:00Z"),
                expiration = previewInstant("2024-12-31T00:00:00Z"),
                studentLastName = "Novakova",
                type = StudentCardType.ALIVE,
                action = StudentCardAction.RefreshData,
                tone = StudentCardTone.Expired,
            ),
        )

        // This is the flow's only emission, and the flow finishes right after, so collectors
        // receive exactly one value.
        emit(Resource.Success(cards))
    }

    /**
     * Private to this mock, so nothing outside the sample data depends on this identifier.
     */
    private companion object {
        /**
         * The same holder identifier is reused as studentId in all six sample cards.
         */
        const val MockAliveId = "CZ9009C88C6337"
    }
}
