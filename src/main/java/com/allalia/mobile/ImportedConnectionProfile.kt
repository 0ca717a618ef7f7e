/*
 * Immutable record of an imported profile with entry and exit routes, tokens, health check,
 * transport and access-period data. Native UDP host and port default to null, UDP to enabled and
 * the route pool to absent, so callers may omit them.
 */
package com.allalia.mobile

data class ImportedConnectionProfile(
  val profileId: String,
  val profileName: String,
  val entry: RouteSection,
  val exit: RouteSection,
  val clientToken: String,
  val codeToken: String?,
  val exitClientToken: String?,
  val relayToken: String?,
  val healthcheckUrl: String,
  val healthExpectedBodyContains: String,
  val transport: TransportConfig,
  val accessCodeId: String?,
  val accessTtlDays: Int,
  val accessValidUntil: String?,
  val accessIsTrial: Boolean,
  val entryNativeUdpHost: String? = null,
  val entryNativeUdpPort: Int? = null,
  val entryNativeUdpEnabled: Boolean = true,
  val routePool: RoutePoolConfig? = null,
)
