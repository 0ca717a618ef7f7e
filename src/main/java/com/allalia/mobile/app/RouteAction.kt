package com.allalia.mobile.app

/**
 * Where a connection leaves: DIRECT straight from the device outside the tunnel, RU_SINGLE out
 * of the entry relay (single hop), FOREIGN_DOUBLE through the entry relay and on to the exit
 * relay (two hops), FOREIGN_SINGLE straight to the exit relay (needs the direct exit session,
 * which only non-Russian users open).
 */
enum class RouteAction { DIRECT, RU_SINGLE, FOREIGN_SINGLE, FOREIGN_DOUBLE }
