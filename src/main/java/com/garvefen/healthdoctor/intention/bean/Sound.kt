/*
 * Value holder for a sound file: name, URL, and a nullable type defaulting to empty.
 */
package com.garvefen.healthdoctor.intention.bean

data class Sound(val fileName: String, var fileType: String? ="", val fileUrl: String)
