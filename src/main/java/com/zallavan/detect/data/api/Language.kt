package com.zallavan.detect.data.api

/**
 * Interface languages, each with its code and its name in that language.
 */
enum class Language(val code: String, val selfName: String) {
    EN("en", "English"),
    RU("ru", "Русский"),
    PL("pl", "Polski"),
    CS("cs", "Čeština");

    companion object {
        /** Default interface language. */
        val DEFAULT: Language = EN

        /**
         * Returns null for a null or unknown code. Matching is exact, so "EN" yields null.
         */
        fun fromCode(code: String?): Language? = entries.firstOrNull { it.code == code }
    }
}
