package com.jalneto.firstaudit.domain.model

/**
 * Ordinals 0 to 3 match the type numbers noted below, so keep this order.
 */
enum class QuestionStateType {
    NoChange,  //Тип 0
    Changed,   //Тип 1
    Inserted,  //Тип 2
    Deleted    //Тип 3
}
