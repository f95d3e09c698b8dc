package com.velvetro.acframework.data

/** One switch row of a section switch list; [changed] tells whether its state was set to another value. */
class ACSwitchData(val key: String, val title: String, enable: Boolean) {
    var changed = false
        private set
    var enable: Boolean = enable
        set(value) {
            if (value != field) changed = true
            field = value
        }
}
