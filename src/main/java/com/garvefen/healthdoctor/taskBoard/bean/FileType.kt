/*
 * Names the kinds of media a file can be, one constant each.
 */
package com.garvefen.healthdoctor.taskBoard.bean

enum class FileType{

    IMG,
    FILE,
    VIDEO,
    VOICE,

}
