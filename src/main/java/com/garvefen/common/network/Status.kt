/*
 * States of a request: success, error or still loading.
 */
package com.garvefen.common.network

enum class Status {
    SUCCESS, ERROR, LOADING
}
