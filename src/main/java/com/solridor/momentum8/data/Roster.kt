/*
 * Member list that the roster call returns for the sign-in view.
 */
package com.solridor.momentum8.data

data class Roster(val members: List<Member>)
