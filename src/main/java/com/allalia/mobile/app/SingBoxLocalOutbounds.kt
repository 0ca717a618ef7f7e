/*
 * Carries the six local SOCKS listening ports into sing-box config building.
 */
package com.allalia.mobile.app

data class SingBoxLocalOutbounds(
    val autoSocksPort: Int,
    val directSocksPort: Int,
    val ruSingleSocksPort: Int,
    val ruBankSocksPort: Int,
    val foreignDoubleSocksPort: Int,
    val foreignSingleSocksPort: Int,
)
