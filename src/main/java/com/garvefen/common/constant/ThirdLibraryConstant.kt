/*
 * Declares a singleton object that has no members.
 */
package com.garvefen.common.constant

object ThirdLibraryConstant
