/*
 * Builds MainViewModel on the given preferences for every requested class, with an unchecked cast
 * to the requested type.
 */
package com.allalia.mobile.app

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MainViewModelFactory(private val preferences: SharedPreferences) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(preferences) as T
}
