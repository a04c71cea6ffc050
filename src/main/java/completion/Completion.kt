/*
 * Short names for the completer of a CallbackToFutureAdapter future and for the ListenableFuture
 * it completes.
 */
package completion

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture

typealias FutureCompleter = CallbackToFutureAdapter.Completer<Any>

typealias CompleterFuture = ListenableFuture<Any>
