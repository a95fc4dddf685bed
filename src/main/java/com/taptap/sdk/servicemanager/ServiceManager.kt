package com.taptap.sdk.servicemanager

import java.util.concurrent.ConcurrentHashMap

/**
 * The services that the SDK's modules register for each other, by type.
 */
object ServiceManager {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun registerService(type: Class<*>, service: Any) {
        services[type] = service
    }

    fun getService(type: Class<*>): Any? = services[type]
}
