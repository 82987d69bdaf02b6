// Stand-in for Customer.io's Region (the Customer.io SDK isn't served).
package io.customer.sdk.data.model

enum class Region {
    US, EU
}
