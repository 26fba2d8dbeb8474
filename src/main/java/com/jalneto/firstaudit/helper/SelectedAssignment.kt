package com.jalneto.firstaudit.helper

/**
 * One dashboard row in the send-all selection: -1 = cannot be sent, 0 = can be sent but not
 * ticked, 1 = ticked.
 */
class SelectedAssignment {
    var id: String = ""
    var state: Int = -1
}
