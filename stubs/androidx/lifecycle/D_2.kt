// Stand-in for the AndroidX observable: j(observer) removes an observer, d() answers the current value.
package androidx.lifecycle

class D_2 {
    val observers = ArrayList<Any?>()
    var value: Any? = null

    fun j(observer: Any?) {
        observers.remove(observer)
    }

    fun d() = value
}
