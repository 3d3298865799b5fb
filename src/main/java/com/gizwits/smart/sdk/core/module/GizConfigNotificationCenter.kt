package com.gizwits.smart.sdk.core.module

object GizConfigNotificationCenter {

    /**
     * Observers by notification name; a name's list is created on its first add.
     */
    private val observers = mutableMapOf<String, MutableList<Observer>>()

    /**
     * Adding the same observer twice means it is notified twice.
     */
    fun addObserver(name: String, observer: Observer) {
        var observersList = observers[name]
        if (observersList == null) {
            observersList = mutableListOf()
        }
        observersList.add(observer)
        observers[name] = observersList
    }

    /**
     * An emptied list stays in the map.
     */
    fun removeObserver(name: String, observer: Observer) {
        val observersList = observers[name]
        if (observersList == null) {
            return
        }
        observersList.remove(observer)
    }

    fun postNotification(name: String, data: Any? = null) {
        val observersList = observers[name]
        if (observersList == null) {
            return
        }
        // Delivered on the posting thread, in the order observers were added. A copy is walked, so
        // an observer may add or remove observers while it is notified.
        for (observer in observersList.toList()) {
            observer.onNotification(name, data)
        }
    }
}
