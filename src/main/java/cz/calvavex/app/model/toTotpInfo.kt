/*
 * Converts a TotpInfoDto into TotpInfo, passing the scratch codes then the secret key by position.
 */
package cz.calvavex.app.model

fun TotpInfoDto.toTotpInfo() = TotpInfo(
    scratchCodes,
    secretKey
)
