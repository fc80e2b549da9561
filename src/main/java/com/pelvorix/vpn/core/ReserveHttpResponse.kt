/*
 * Reads an HTTP/1.1 200 response from a stream and returns its body, which must be a dotted-quad
 * IPv4 address. ipv4 drives the parse: a private Reader counts every byte against total and header
 * budgets, and status and header lines come through Reader.line. The body is framed by chunked
 * encoding, by Content-Length, or by end of stream. Every rejected condition goes through valid
 * and fail, so callers see only ReserveHttpResponseException, an IOException.
 */
package com.pelvorix.vpn.core

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Parses only the bounded Content-Length, chunked, or EOF-framed HTTP body.
 * Malformed framing, forbidden trailers, non-identity encodings, over-long
 * lines/headers, or more than 8 KiB of total stream are controlled failures;
 * parsed bodies must contain exactly four IPv4 octets.
 */
object ReserveHttpResponse {
    const val MAX_HEADER_BYTES = 4 * 1024
    const val MAX_TOTAL_BYTES = 8 * 1024
    const val MAX_BODY_BYTES = 64
    private val framingNames = setOf("content-length", "transfer-encoding", "content-encoding")
    private val forbiddenTrailers = framingNames + setOf("content-type", "host", "connection", "trailer")

    /**
     * Counters cover one parse: total counts every byte read, headers only those read with
     * countsInHeader. Chunk-size lines and body bytes count toward the 8 KiB limit but not the 4
     * KiB header limit.
     */
    private class Reader(private val input: InputStream) {
        private var total = 0
        private var headers = 0

        // End of stream returns -1 only when eofAllowed, otherwise it fails; limits are checked
        // after counting, so the 8193rd byte fails.
        fun readByte(eofAllowed: Boolean = false, countsInHeader: Boolean = false): Int {
            val value = input.read()
            if (value < 0) {
                valid(eofAllowed)
                return -1
            }
            total++
            if (countsInHeader) headers++
            valid(total <= MAX_TOTAL_BYTES && headers <= MAX_HEADER_BYTES)
            return value
        }

        // Reads exactly count bytes; an early end of stream fails because readByte is called
        // without eofAllowed.
        fun bytes(count: Int): ByteArray = ByteArray(count) { readByte().toByte() }

        fun line(countsInHeader: Boolean): String {
            val output = StringBuilder()
            while (true) {
                val value = readByte(countsInHeader = countsInHeader)
                // Lines must end in CRLF: a CR must be followed by LF, and a bare LF fails the
                // printable-character check below.
                if (value == '\r'.code) {
                    valid(readByte(countsInHeader = countsInHeader) == '\n'.code)
                    return output.toString()
                }
                valid(value == '\t'.code || value in 0x20..0x7e)
                // Checked before appending, so a line holds at most 4096 characters.
                valid(output.length < MAX_HEADER_BYTES)
                output.append(value.toChar())
            }
        }
    }

    fun ipv4(input: InputStream): String {
        val reader = Reader(input)
        // The status line must be exactly HTTP/1.1 200, optionally followed by a space and any
        // reason text; other versions or codes fail.
        valid(reader.line(true).matches(Regex("HTTP/1\\.1 200( .*)?")))
        val fields = LinkedHashMap<String, String>()
        while (true) {
            val line = reader.line(true)
            if (line.isEmpty()) break
            val (name, value) = header(line)
            // Only framing headers are kept, keyed by lowercased name; a repeated one fails even
            // with the same value.
            if (name in framingNames) {
                valid(fields.put(name, value) == null)
            }
        }
        // An absent Content-Encoding passes, and a present one must be identity in any letter
        // case.
        valid(fields["content-encoding"]?.lowercase()?.let { it == "identity" } ?: true)
        val contentLength = fields["content-length"]
        val transfer = fields["transfer-encoding"]
        valid(contentLength == null || transfer == null)
        val bytes = if (transfer != null) {
            valid(transfer.lowercase() == "chunked")
            chunked(reader)
        } else if (contentLength != null) {
            valid(contentLength.isNotEmpty() && contentLength.all { it in '0'..'9' })
            // toLongOrNull returns null beyond Long range, e.g. for twenty digits, which fails
            // instead of overflowing.
            val declared = contentLength.toLongOrNull() ?: fail()
            valid(declared in 0..MAX_BODY_BYTES.toLong())
            reader.bytes(declared.toInt())
        } else {
            // With no framing header the body runs to end of stream, and the 65th byte fails.
            val output = ByteArrayOutputStream(MAX_BODY_BYTES)
            while (true) {
                val value = reader.readByte(true)
                if (value < 0) break
                valid(output.size() < MAX_BODY_BYTES)
                output.write(value)
            }
            output.toByteArray()
        }
        val body = String(bytes, Charsets.US_ASCII).trim(*charArrayOf(' ', '\t', '\r', '\n'))
        val parts = body.split(*charArrayOf('.'))
        val ipv4 = parts.size == 4 && parts.all {
            it.length in 1..3 && it.all { character -> character in '0'..'9' } &&
                (it.length == 1 || it[0] != '0') && (it.toIntOrNull() ?: -1) in 0..255
        }
        valid(ipv4)
        return body
    }

    private fun chunked(reader: Reader): ByteArray {
        val output = ByteArrayOutputStream(MAX_BODY_BYTES)
        while (true) {
            val size = chunkSize(reader.line(false))
            // Each chunk is checked against what is left of the 64-byte budget, so chunks of 40
            // then 30 fail on the second.
            valid(size <= MAX_BODY_BYTES - output.size())
            if (size == 0) break
            output.write(reader.bytes(size))
            valid(reader.readByte() == '\r'.code && reader.readByte() == '\n'.code)
        }
        // Trailer lines count toward the header limit; only a name in forbiddenTrailers fails, and
        // other trailers are ignored.
        while (true) {
            val line = reader.line(true)
            if (line.isEmpty()) return output.toByteArray()
            valid(header(line).first !in forbiddenTrailers)
        }
    }

    private fun chunkSize(line: String): Int {
        var offset = 0
        fun whitespace() {
            while (offset < line.length && line[offset] in " \t") offset++
        }
        fun token() {
            val start = offset
            while (offset < line.length && tokenCharacter(line[offset])) offset++
            valid(offset > start)
        }
        // The size is the leading run of 1 to 16 hex digits; 16 digits beyond Long range make
        // toLongOrNull return null and fail.
        while (offset < line.length && line[offset] in "0123456789abcdefABCDEF") offset++
        valid(offset in 1..16)
        val size = line.substring(0, offset).toLongOrNull(16) ?: fail()
        valid(size in 0..MAX_BODY_BYTES.toLong())
        // The rest of the line may hold extensions: a semicolon, a token name, and optionally an
        // equals sign with a token or quoted string, with spaces or tabs allowed around each; e.g.
        // 1a;x="y" gives 26.
        while (offset < line.length) {
            whitespace()
            if (offset == line.length) break
            valid(line[offset++] == ';')
            whitespace()
            token()
            whitespace()
            if (offset < line.length && line[offset] == '=') {
                offset++; whitespace()
                if (offset < line.length && line[offset] == '"') {
                    offset++
                    var closed = false
                    while (offset < line.length) {
                        val value = line[offset++]
                        if (value == '"') {
                            closed = true
                            break
                        }
                        // A backslash escapes one printable character or tab, so an escaped quote
                        // does not close the string.
                        if (value == '\\') {
                            valid(offset < line.length)
                            val escaped = line[offset++]
                            valid(escaped == '\t' || escaped in ' '..'~')
                        } else {
                            valid(value == '\t' || value in ' '..'~')
                        }
                    }
                    valid(closed)
                } else token()
            }
        }
        return size.toInt()
    }

    private fun header(line: String): Pair<String, String> {
        val colon = line.indexOf(':')
        // indexOf gives -1 when there is no colon and 0 for an empty name, and both fail here.
        val nameValid = colon > 0 && line.substring(0, colon).all(this::tokenCharacter)
        valid(nameValid)
        return line.substring(0, colon).lowercase() to line.substring(colon + 1).trim(*charArrayOf(' ', '\t'))
    }

    /**
     * Accepts letters, digits and the listed punctuation; header names and chunk-extension tokens
     * must consist only of these.
     */
    private fun tokenCharacter(value: Char) =
        value in 'A'..'Z' || value in 'a'..'z' || value in '0'..'9' || value in "!#%&'*+-.^_`|~" || value == '$'

    private fun valid(condition: Boolean) { if (!condition) fail() }

    private fun fail(): Nothing = throw ReserveHttpResponseException()
}
