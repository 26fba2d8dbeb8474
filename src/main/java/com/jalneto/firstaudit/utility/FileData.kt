/*
 * Mutable holder that pairs a file name and a type with raw bytes.
 */
package com.jalneto.firstaudit.utility

class FileData(var fileName: String?, var data: ByteArray?, var type: String?)
