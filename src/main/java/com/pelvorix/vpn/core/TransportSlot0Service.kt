/*
 * Service for slot 0 with an empty body, so all behaviour comes from TransportSlotService.
 */
package com.pelvorix.vpn.core

class TransportSlot0Service : TransportSlotService()
