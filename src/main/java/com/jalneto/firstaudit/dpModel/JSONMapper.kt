/*
 * Immutable record pairing one User with a list of Tour objects.
 */
package com.jalneto.firstaudit.dpModel

data class JSONMapper(
    val configuration_number: Int = 0,
    val user: User,
    val tours: List<Tour>
)
