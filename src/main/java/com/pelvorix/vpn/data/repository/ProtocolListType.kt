package com.pelvorix.vpn.data.repository

import com.google.gson.reflect.TypeToken
import com.pelvorix.vpn.data.model.ProtocolConfig

/** Anonymous subclass keeps the generic list type available to Gson. */
internal val protocolListType = object : TypeToken<List<ProtocolConfig>>() {}
