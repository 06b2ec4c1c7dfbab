/*
 * Names four connection states: new_, connecting, connected and fail.
 */
package com.dradalio.libs.posprinterservice

enum class PrinterConnectionState {
    new_,
    connecting,
    connected,
    fail
}
