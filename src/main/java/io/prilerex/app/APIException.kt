/*
 * Exception that carries a numeric status with its message; AppSignIn shows that message to the
 * user as written.
 */
package io.prilerex.app

class APIException(val status: Int, message: String) : Exception(message)
