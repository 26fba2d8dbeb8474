package com.jalneto.firstaudit.domain.model

/**
 * Declaration order fixes the ordinals: NAME 0, DATE 1, DEFICIENCY 2.
 */
enum class RevisorFieldType {
    NAME, //Имя ресивера
    DATE, //Дата ресивера
    DEFICIENCY //Тип отклонений
}
