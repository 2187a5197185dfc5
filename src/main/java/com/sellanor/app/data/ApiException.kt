/*
 * Carries an error message plus an optional code string alongside it.
 */
package com.sellanor.app.data

class ApiException(
    message: String,
    val code: String? = null,
) : Exception(message)
