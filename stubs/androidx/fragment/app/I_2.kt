// Stand-in for the AndroidX holder that takes a camera state: a(value) keeps the value.
package androidx.fragment.app

class I_2 {
    var value: Any? = null

    fun a(value: Any?) {
        this.value = value
    }
}
