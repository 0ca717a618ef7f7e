/*
 * Wraps the camouflage settings that make up an endpoint's transport configuration.
 */
package com.allalia.mobile

data class TransportConfig(
    val camouflage: CamouflageConfig,
)
