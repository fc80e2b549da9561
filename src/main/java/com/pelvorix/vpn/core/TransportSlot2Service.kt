/*
 * Service for slot 2 with an empty body, so all behaviour comes from TransportSlotService.
 */
package com.pelvorix.vpn.core

class TransportSlot2Service : TransportSlotService()
