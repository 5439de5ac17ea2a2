/*
 * The title mobd gives a private conversation, which the mention picker tags as "private".
 */
package com.renralio.mob.ui.chat

/** Title of a private conversation. */
const val PRIVATE_SESSION_TITLE = "Private chat"
