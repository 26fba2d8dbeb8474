/*
 * A plain mutable list of LiveStatusMapperItem with no added members.
 */
package com.jalneto.firstaudit.dpModel

class LiveStatusMapper : ArrayList<LiveStatusMapperItem>(){
}
