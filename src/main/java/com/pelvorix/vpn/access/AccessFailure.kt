/*
 * Converts any thrown error into an AccessException that has a failure kind, a Russian user
 * message and a retry flag. It walks the error's cause chain and picks the first category that
 * matches, in a fixed priority order, so the same chain always maps to the same kind.
 */
package com.pelvorix.vpn.access

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertPathBuilderException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException

object AccessFailure {
    fun from(error: Throwable): AccessException {
        // Looks at the error plus at most 11 causes and stops earlier at a null cause, which keeps
        // a very deep or cyclic chain from looping.
        val causes = generateSequence(error) { current -> current.cause }.take(12).toList()
        // Order matters: SSLPeerUnverifiedException is an SSLException, and certificate errors
        // often arrive wrapped in one. For example, a handshake SSLException caused by a
        // CertificateException maps to CERTIFICATE, not TLS.
        val kind = when {
            causes.any {
                it is CertificateException ||
                    it is CertPathValidatorException ||
                    it is CertPathBuilderException ||
                    it is SSLPeerUnverifiedException
            } -> AccessFailureKind.CERTIFICATE
            causes.any { it is SocketTimeoutException || it is InterruptedIOException } -> AccessFailureKind.TIMEOUT
            causes.any { it is UnknownHostException } -> AccessFailureKind.DNS
            causes.any { it is ConnectException || it is NoRouteToHostException } -> AccessFailureKind.UNREACHABLE
            causes.any { it is SSLException } -> AccessFailureKind.TLS
            else -> AccessFailureKind.NETWORK
        }
        // The else branch covers NETWORK and RESPONSE, although from() never picks RESPONSE.
        val message = when (kind) {
            AccessFailureKind.TIMEOUT ->
                "Время ожидания ответа истекло. Повторите обновление позже или через другую сеть."

            AccessFailureKind.DNS ->
                "Не удалось определить IP-адрес сервера. Проверьте DNS или смените сеть."

            AccessFailureKind.UNREACHABLE ->
                "Не удалось установить сетевое соединение с сервером. Возможны недоступность сервера или ограничения сети."

            AccessFailureKind.CERTIFICATE ->
                "Сертификат сервера не прошёл проверку. Настройки не приняты. Проверьте дату на телефоне; если она верна, сообщите администратору."

            AccessFailureKind.TLS ->
                "Не удалось согласовать TLS-соединение для получения настроек. Причина не установлена; попробуйте другую сеть."

            else -> "Сетевой сбой при получении настроек. Повторите обновление."
        }
        // Only CERTIFICATE and TLS failures are marked non-retryable, and retryAfterMillis keeps
        // its default of 0.
        return AccessException(
            message = message,
            retryable = kind !in setOf(AccessFailureKind.CERTIFICATE, AccessFailureKind.TLS),
            kind = kind,
        )
    }
}
