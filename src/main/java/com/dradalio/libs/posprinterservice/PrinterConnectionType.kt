package com.dradalio.libs.posprinterservice

/**
 * Entries are lower-case, so valueOf needs exactly "bluetooth", "ethernet" or "usb".
 */
enum class PrinterConnectionType {

    // bluetooth
    // Ethernet
    // USB
    bluetooth,
    ethernet,
    usb

}
