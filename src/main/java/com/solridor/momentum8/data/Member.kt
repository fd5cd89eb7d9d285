/*
 * A roster entry, and claimed members get "(claimed)" after their name in the sign-in list.
 */
package com.solridor.momentum8.data

data class Member(
    val id: Int,
    val name: String,
    val claimed: Boolean,
)
