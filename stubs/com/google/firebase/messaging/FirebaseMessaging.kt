// Stand-in for Firebase Cloud Messaging: no server is reached; k() records that a token sync started.
package com.google.firebase.messaging

class FirebaseMessaging {
    var syncsStarted = 0

    fun k() {
        syncsStarted++
    }

    companion object {
        var l: FirebaseMessaging? = null
    }
}
