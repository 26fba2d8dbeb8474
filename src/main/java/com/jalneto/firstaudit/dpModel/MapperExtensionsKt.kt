/*
 * Package-level wrappers that forward to MapperExtensions and return its cached or reloaded
 * mappers.
 */
package com.jalneto.firstaudit.dpModel

fun getJsonData(): JSONMapper = MapperExtensions.getJsonData()

fun getConfigurationModules(): AppConfigurationMapper = MapperExtensions.getConfigurationData()
