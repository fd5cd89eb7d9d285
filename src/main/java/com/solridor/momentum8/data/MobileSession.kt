/*
 * Login result: the token that TokenStore saves and the name shown after sign-in.
 */
package com.solridor.momentum8.data

data class MobileSession(
    val token: String,
    val memberName: String,
)
