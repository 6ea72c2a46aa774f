/*
 * Route strings that identify the chat, settings and devices screens.
 */
package com.lorlavan.blackeagleai.ui

object Routes {
  const val Chat = "chat"
  const val Settings = "settings"
  const val Devices = "devices"
}
