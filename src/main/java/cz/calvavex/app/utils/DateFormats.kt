package cz.calvavex.app.utils

import java.time.format.DateTimeFormatter

/** Day, month and year as in "7. 3. 2025". */
val dateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("d. M. yyyy")

/** Hours and minutes on the 24-hour clock, as in "09:05". */
val timeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

val dateTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("d. M. yyyy HH:mm")
