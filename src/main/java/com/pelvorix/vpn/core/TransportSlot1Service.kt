/*
 * Service for slot 1 with an empty body, so all behaviour comes from TransportSlotService.
 */
package com.pelvorix.vpn.core

class TransportSlot1Service : TransportSlotService()
