package app.task

import providers.ValueProvider

// Values resolved from providers; values is null while the providers are still pending.
class LazyCollection(val values: MutableCollection<Any?>?) {
    val pendingProviders = ArrayList<ValueProvider?>()
}
