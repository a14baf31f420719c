/*
 * Adapts Retrofit calls to LiveData of ApiResponse. The factory claims methods whose return type
 * is LiveData, and the adapter starts the call the first time the LiveData gets an active
 * observer. The response or failure is then posted as a success or an error.
 */
package cz.jalmevel.et_kutils.network.api

import androidx.lifecycle.LiveData
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

sealed class ApiResponse<T> {
    companion object {
        /**
         * A failure with no message reads as "unknown error".
         */
        fun <T> create(error: Throwable) = ApiErrorResponse<T>(error.message ?: "unknown error")

        fun <T> create(response: Response<T>): ApiResponse<T> {
            val body = response.body()
            // A 2xx with no body is an error too: e.g. a 204 gives no body, and no error body, so
            // the HTTP message is used.
            return if (response.isSuccessful && body != null) ApiSuccessResponse(body)
            else ApiErrorResponse(response.errorBody()?.string()?.takeIf { it.isNotBlank() } ?: response.message())
        }
    }
}

data class ApiSuccessResponse<T>(val body: T) : ApiResponse<T>()

data class ApiErrorResponse<T>(val errorMessage: String) : ApiResponse<T>()

/** Turns a Retrofit method returning LiveData<ApiResponse<T>> into a call that starts when observed. */
class LiveDataCallAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // null tells Retrofit to try the next factory.
        if (getRawType(returnType) != LiveData::class.java) return null
        // Takes T from LiveData<ApiResponse<T>> as the inner type argument of the outer one; a raw
        // LiveData or a non-generic argument fails the cast and throws ClassCastException.
        val responseType = getParameterUpperBound(0, getParameterUpperBound(0, returnType as ParameterizedType) as ParameterizedType)
        return LiveDataCallAdapter<Any>(responseType)
    }
}

class LiveDataCallAdapter<T>(private val responseType: Type) : CallAdapter<T, LiveData<ApiResponse<T>>> {
    override fun responseType() = responseType

    override fun adapt(call: Call<T>): LiveData<ApiResponse<T>> = object : LiveData<ApiResponse<T>>() {
        private var started = false

        override fun onActive() {
            // The call runs once per LiveData, since a Retrofit Call can only run once; later
            // activations get the value already posted.
            if (started) return
            started = true
            call.enqueue(object : Callback<T> {
                // postValue works whichever thread the callback arrives on.
                override fun onResponse(call: Call<T>, response: Response<T>) = postValue(ApiResponse.create(response))
                override fun onFailure(call: Call<T>, t: Throwable) = postValue(ApiResponse.create(t))
            })
        }
    }
}
