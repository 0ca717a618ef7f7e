/*
 * Groups endpoints under a region that has an identifier and a name.
 */
package com.allalia.mobile

data class RoutePoolRegion(
    val id: String,
    val name: String,
    val endpoints: List<RoutePoolEndpoint>,
)
