/*
 * Checks addresses against the configured base URL. An address must use https on the base host
 * (ignoring case) and the same port, with 443 assumed when none is given, and it may carry no user
 * info or fragment. verificationCode pulls the single user_code value from the activate page.
 * acceptsOAuthRedirect admits callback paths under the agent connections API. Any parse error
 * gives null or false.
 */
package com.welrenor.shared

import java.net.URI
import java.net.URLDecoder

class ClientEndpoint(baseUrl: String) {
    private val base = URI(baseUrl.trimEnd('/'))
    private val prefix = base.path.trimEnd('/')

    private fun matchesOrigin(uri: URI): Boolean =
        uri.scheme == "https" && uri.host?.equals(base.host, ignoreCase = true) == true &&
            (if (uri.port == -1) 443 else uri.port) == (if (base.port == -1) 443 else base.port) &&
            uri.userInfo == null && uri.fragment == null

    fun verificationCode(address: String): String? = runCatching {
        val uri = URI(address)
        if (!matchesOrigin(uri) || uri.rawPath != "$prefix/activate") return null
        val values = uri.rawQuery.orEmpty().split('&')
            .map { it.split('=', limit = 2) }
            .filter { it.first() == "user_code" }
        // Repeated user_code parameters give null through singleOrNull.
        val value = values.singleOrNull()?.getOrNull(1) ?: return null
        URLDecoder.decode(value, "UTF-8")
            .uppercase().replace("-", "").replace(" ", "")
            .takeIf { it.matches(Regex("")) }
    }.getOrNull()

    // `.` and `..` segments are rejected.
    fun acceptsOAuthRedirect(address: String): Boolean = runCatching {
        val uri = URI(address)
        // Requiring rawPath to equal the decoded path rejects percent-encoded characters, so
        // encoded slashes or dots cannot get past the prefix and segment checks.
        matchesOrigin(uri) && uri.query == null &&
            uri.rawPath == uri.path &&
            uri.path.startsWith("$prefix/api/v1/agent/connections/") &&
            uri.path.endsWith("/callback") &&
            uri.path.split('/').none { it == "." || it == ".." }
    }.getOrDefault(false)
}
