/*
 * Checks a NodeProfile field by field and returns a failed Result, not a thrown exception. Each
 * require throws IllegalArgumentException with a Russian message, and runCatching captures it.
 */
package com.pelvorix.vpn.mesh

import kotlin.Result

object NodeProfileValidator {

    /**
     * Checks run in order and stop at the first failure, so a profile with several bad fields
     * reports only the earliest one. A profile that passes every check yields
     * Result.success(Unit).
     */
    fun validate(profile: NodeProfile): Result<Unit> = runCatching {
        require(profile.version == 1) { "Неподдерживаемая версия профиля узла" }
        require(profile.nodeId.matches(Regex("[a-z0-9-]{3,64}"))) { "Некорректный идентификатор узла" }
        // The whole string must match. For example "eu-west-1" passes: two letters, a hyphen, then
        // 2 to 16 lowercase letters, digits or hyphens.
        require(profile.region.matches(Regex("[a-z]{2}-[a-z0-9-]{2,16}"))) { "Некорректный регион" }
        require(profile.roles.isNotEmpty()) { "У узла не назначена роль" }
        require(profile.listenPort in 1024..65535) { "Некорректный порт WireGuard" }
        // Values starting with REPLACE_ are rejected even when they are long enough.
        require(profile.publicKey.length >= 32 && !profile.publicKey.startsWith("REPLACE_")) {
            "Не задан публичный ключ"
        }
        require(profile.coordinationUrl.startsWith("https://")) { "Coordination должен использовать HTTPS" }
        require(profile.caFingerprint.length >= 32 && !profile.caFingerprint.startsWith("REPLACE_")) {
            "Не задан отпечаток CA"
        }
        require(profile.maxPeers in 1..10_000 && profile.maxRelayMbps in 1..10_000) {
            "Некорректные лимиты узла"
        }
        require(profile.healthIntervalSeconds in 5..300) { "Некорректный интервал health-check" }
        require(profile.signature.length >= 32 && !profile.signature.startsWith("REPLACE_")) {
            "Профиль не подписан"
        }
    }
}
