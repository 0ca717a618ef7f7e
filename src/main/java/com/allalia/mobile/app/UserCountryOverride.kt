/*
 * Enumerates three user country override choices: AUTO, RU and NON_RU.
 */
package com.allalia.mobile.app

enum class UserCountryOverride { AUTO, RU, NON_RU }
