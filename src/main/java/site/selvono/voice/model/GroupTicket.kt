/*
 * Pairs a group UUID string with a ticket string.
 */
package site.selvono.voice.model

data class GroupTicket(
  val groupUuid: String,
  val ticket: String
)
