/*
 * Carries a code string and a numeric status alongside the message.
 */
package com.solridor.momentum8.data

class MomentumApiException(
    val code: String,
    val status: Int,
    message: String,
) : Exception(message)
