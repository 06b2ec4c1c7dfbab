/*
 * Gives services a log tag built from the runtime class name.
 */
package com.dradalio.posmojo.firebase

open class BaseService{

    open fun getTag(): String {
        return "MojoDebug ${this::class.java.simpleName}" }

}
