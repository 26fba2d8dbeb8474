/*
 * Lists the seven kinds a question can take, by constant name.
 */
package com.jalneto.firstaudit.domain.model

enum class QuestionType {
    QUESTION,
    SingleMultipleAnswer,
    QuestionCommentary,

    QuestionDescription,

    REVISOR,
    BegehungsFragen,
    CommentaryNew
}
