/*
 * Pairs a sort number and connection value with an item list, empty by default.
 */
package com.jalneto.firstaudit.dpModel

data class Dependency(val sortnumber: Int, val connection: Int, val items: List<Item> = listOf())
