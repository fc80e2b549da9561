/*
 * A stateless Comparator that sorts ascending by Long value, so an id of 2 comes before 10.
 */
package com.pelvorix.vpn.data.repository

import com.pelvorix.vpn.data.model.ServerConfig

/** Orders servers by their numeric id. */
internal class ServerIdComparator : Comparator<ServerConfig> {
    override fun compare(left: ServerConfig, right: ServerConfig): Int =
        compareValues(left.id.toLong(), right.id.toLong())
}
