/*
 * Holds one route pool: its identifier, a default region identifier, and its regions.
 */
package com.allalia.mobile

data class RoutePoolConfig(
    val id: String,
    val defaultRegionId: String,
    val regions: List<RoutePoolRegion>,
)
