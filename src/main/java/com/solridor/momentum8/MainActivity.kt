package com.solridor.momentum8

import androidx.compose.ui.graphics.Color

/**
 * Colors are packed as ARGB, and the leading ff keeps each one fully opaque.
 */
private val AppBackground = Color(0xff07110e)
private val Panel = Color(0xff10201b)
private val PanelRaised = Color(0xff172a23)
private val Lime = Color(0xffb8f45d)
private val Purple = Color(0xff7957c7)
private val TextPrimary = Color(0xfff4f8f5)
private val TextMuted = Color(0xffafc0b8)
private val Border = Color(0xff344a41)
