package com.allalia.mobile.app

import io.nekohasekai.libbox.StringIterator

/**
 * Hands a list of strings to libbox, which reads it once through hasNext and next.
 */
class ListStringIterator(
    values: List<String>,
) : StringIterator {
    private val iterator = values.iterator()

    override fun hasNext(): Boolean = iterator.hasNext()

    override fun next(): String = iterator.next()
}
