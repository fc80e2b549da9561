/*
 * Checks a coordination node list and returns a failed Result carrying the message of the first
 * rule it breaks.
 */
package com.pelvorix.vpn.mesh

object CoordinationValidator {
    fun validate(list: CoordinationNodeList, nowEpochSeconds: Long): Result<Unit> = runCatching {
        require(list.version == 1) { "Неподдерживаемая версия списка узлов" }
        // An expiry equal to now already fails.
        require(list.expiresAtEpochSeconds > nowEpochSeconds) { "Список узлов истёк" }
        require(list.nodes.isNotEmpty()) { "Список узлов пуст" }
        // Duplicate ids shrink the distinct count; for example, ids a, b, a give 2 against 3
        // nodes.
        require(list.nodes.map { it.id }.distinct().size == list.nodes.size) { "Повторяющийся узел" }
        list.nodes.forEach { node ->
            require(node.endpoint.contains(':')) { "У узла ${node.id} отсутствует порт" }
            // Both bounds are inclusive, so 0 and 100 pass.
            require(node.loadPercent in 0..100 && node.packetLossPercent in 0..100) { "Некорректные метрики узла" }
        }
        require(list.signature.length >= 32) { "Отсутствует подпись списка" }
    }
}
