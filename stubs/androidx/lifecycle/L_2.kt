// Stand-in for the app's own LiveData subclass, known only by its shrunk name: the real
// MutableLiveData, with h as observeForever and d as the current value.
package androidx.lifecycle

open class L_2 : MutableLiveData<Any?>() {
    fun h(observer: Observer<Any?>) = observeForever(observer)

    fun d(): Any? = value
}
