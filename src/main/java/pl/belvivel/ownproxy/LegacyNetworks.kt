/*
 * Contract for tracking the networks and handing out per-transport routes.
 */
package pl.belvivel.ownproxy

interface LegacyNetworks { fun start(); fun close(); fun supportedTransports(): List<String>
    fun selected(transport: String): NetworkRoute; fun validated(transport: String): Boolean; fun kind(): String }
