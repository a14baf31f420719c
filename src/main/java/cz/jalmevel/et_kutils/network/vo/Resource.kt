/*
 * Wraps a loaded value with its status, so a screen can show cached data during loading and after
 * an error, along with the error's message and exception.
 */
package cz.jalmevel.et_kutils.network.vo

enum class Status { SUCCESS, ERROR, LOADING }

data class Resource<out T>(val status: Status, val data: T?, val message: String? = null, val exception: Throwable? = null) {
    companion object {
        fun <T> success(data: T?) = Resource(Status.SUCCESS, data)
        fun <T> error(message: String?, data: T?, exception: Throwable? = null) = Resource(Status.ERROR, data, message, exception)
        fun <T> loading(data: T?) = Resource(Status.LOADING, data)
    }
}
