// Stand-in for the Customer.io SDK (not served; its tracking server can't be had): it keeps the
// identified profile and the device token registered for it, and sends nothing.
package io.customer.sdk

import android.app.Application
import io.customer.sdk.data.model.Region

class CustomerIO private constructor(
    val siteId: String,
    val apiKey: String,
    val region: Region,
    val appContext: Application,
    val requestTimeout: Long
) {
    var profileIdentifier: String? = null
        private set
    var profileAttributes: Map<String, Any> = emptyMap()
        private set
    var registeredDeviceToken: String? = null
        private set

    /**
     * Only the identifier and traits are kept, and a later call replaces both. The Customer.io SDK
     * also queues them for sending to its tracking server.
     */
    fun identify(identifier: String, traits: Map<String, Any>) {
        profileIdentifier = identifier
        profileAttributes = traits
    }

    fun registerDeviceToken(deviceToken: String) {
        registeredDeviceToken = deviceToken
    }

    class Builder(
        private val siteId: String,
        private val apiKey: String,
        private var region: Region = Region.US,
        private val appContext: Application
    ) {
        private var requestTimeout = 6000L

        fun setRegion(region: Region): Builder {
            this.region = region
            return this
        }

        fun setRequestTimeout(timeout: Long): Builder {
            requestTimeout = timeout
            return this
        }

        fun build(): CustomerIO {
            val client = CustomerIO(siteId, apiKey, region, appContext, requestTimeout)
            instance = client
            return client
        }
    }

    companion object {
        private var instance: CustomerIO? = null

        @JvmStatic
        fun instance(): CustomerIO =
            instance ?: throw IllegalStateException("CustomerIO.Builder.build() has not been called")
    }
}
