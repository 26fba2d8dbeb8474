/*
 * Empty subclass; all of its behaviour comes from the androidx FileProvider.
 */
package com.jalneto.firstaudit.utility

import androidx.core.content.FileProvider

class GenericFileProvider: FileProvider() {
}
