// Stand-in for the Vungle SDK 6.12.1 (not served here): an error with the SDK's numeric code.
package com.vungle.warren.error

class VungleException(val exceptionCode: Int) : Exception("Vungle error code $exceptionCode")
