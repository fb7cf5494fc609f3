// Stand-in for a shrunk Runnable of the messaging library: it hands b to the consumer a.
package com.google.firebase.messaging

import support.Consumer

class k(val kind: Int, val a: Any?, val b: Any?) : Runnable {
    override fun run() = (a as Consumer).accept(b)
}
