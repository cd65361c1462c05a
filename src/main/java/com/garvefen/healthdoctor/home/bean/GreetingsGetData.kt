/*
 * Holds one greeting text, and its content defaults to an empty string.
 */
package com.garvefen.healthdoctor.home.bean

data class GreetingsGetData(
    var content: String = ""
)
