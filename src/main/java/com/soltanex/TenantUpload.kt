package com.soltanex

/** Posts one body over the available API legs in order. */
object TenantUpload {
    /**
     * 8 * 1024 = 8192 bytes is the cap on the uploaded log.
     */
    const val COMPACT_LOG_BYTES = 8 * 1024
    @JvmStatic fun compactLog(raw: String): String = LogUploadPayload.bound(raw, COMPACT_LOG_BYTES)

    /** Tries the legs in order and returns the first non-null response, or null if none gives one. */
    @JvmStatic
    fun post(
        legs: List<ProtectedApiClient>,
        path: String,
        hwid: String,
        body: ByteArray,
        contentType: String,
        accept: (ProtectedApiResponse) -> Boolean,
    ): ProtectedApiResponse? {
        // Legs are tried in list order. An empty list returns null.
        for (leg in legs) {
            val response = leg.post(path, hwid, body, contentType, accept)
            // Later legs are never tried once one leg returns a response.
            if (response != null) return response
        }
        return null
    }
}
