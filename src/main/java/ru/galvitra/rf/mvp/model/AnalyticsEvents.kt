package ru.galvitra.rf.mvp.model

/**
 * key holds the event's string name, so the Kotlin constant name can change without touching it.
 */
enum class AnalyticsEvents(val key: String) {

    // текст вопроса
    TEXT_QUESTION("text_question"),
    // просмотр саджеста
    VIEW_SUGGESTION("view_suggestion"),
    // нажатие на кнопку
    BUTTON_ANSWER_SELECTED("button_answer_selected"),

    // Данные о том, по какому ответу была нажата кнопка
    SELECTED_ANSWER_NUMBER("selected_answer_number"),

    // контекстное меню (нажатие долгого тапа)
    CONTEXT_MENU_OPENED("context_menu_opened"),
    // поделиться ответом
    ANSWER_SHARE("answer_share"),
    // скопировать ответ
    ANSWER_COPY("answer_copy"),


    // голосовой ввод (закончить голосовой ввод)
    VOICE_QUESTION_RECORDED("voice_question_recorded"),
    // удаление голосового вопроса
    VOICE_QUESTION_DELETED("voice_question_deleted"),
    // проиграна запись голосового вопроса
    VOICE_QUESTION_PLAYED("voice_question_played"),
    // отправка голосового вопроса
    VOICE_QUESTION_SENDED("voice_question_sended"),
    // проигран голосовой ответ
    VOICE_ANSWER_PLAYED("voice_answer_played")
}
