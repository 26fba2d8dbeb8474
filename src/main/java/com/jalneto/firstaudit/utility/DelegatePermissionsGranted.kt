/*
 * Callback that receives the result of a permission check as a boolean.
 */
package com.jalneto.firstaudit.utility

interface DelegatePermissionsGranted {
    fun permissionsGranted(granted: Boolean)
}
