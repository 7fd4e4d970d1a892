/*
 * Turns ConnectivityManager callbacks into one boolean that it posts to
 * AppSettings.networkConnection. It uses a lazily created singleton, and callbacks arrive only
 * once that instance is registered. A network counts as connected only if it has the internet
 * capability and a cellular, Wi-Fi or Ethernet transport. A value is posted only when it changes,
 * unless AppSettings.isNetworkRetry is set.
 */
package app.backend

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import timber.log.Timber
import app.settings.AppSettings

class NetworkStateMonitor : ConnectivityManager.NetworkCallback() {

	companion object {
		// Volatile: writes to this field immediately made visible to other threads.
		@Volatile
		private var instance : NetworkStateMonitor? = null

		// Get this to get your instance.
		fun getInstance() : NetworkStateMonitor {
			// Double-checked locking: the volatile read skips the lock once the instance exists,
			// and the second check inside synchronized stops two threads both creating one.
			return instance ?: synchronized(this) {
				instance ?: NetworkStateMonitor().also { instance = it }
			}
		}
	}

	private fun updateConnectionState(connected: Boolean) {
		// The value may be null before the first post; null never equals connected, so the first
		// update always posts.
		with(AppSettings.getInstance().networkConnection.value) {
			// isNetworkRetry forces a repost of an unchanged value, so observers are notified
			// again.
			if (this != connected || AppSettings.getInstance().isNetworkRetry) {
				Timber.d("Timber: NetworkStateMonitor: updating connected to %s", connected)
				// postValue can be called from the callback's background thread and delivers on
				// the main thread.
				AppSettings.getInstance().networkConnection.postValue(connected)
			}
		}
	}

	fun checkNetworkCapabilities(networkCapabilities: NetworkCapabilities?) {
		try {
			Timber.d("Timber: NetworkStateMonitor: checking network connection")
			if (networkCapabilities == null) {
				Timber.d("Timber: NetworkStateMonitor: not connected")
				updateConnectionState(false)
				return
			} else if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
				Timber.d("Timber: NetworkStateMonitor: NetworkCapabilities.NET_CAPABILITY_INTERNET")
				updateConnectionState(false)
				return
			} else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
				Timber.d("Timber: NetworkStateMonitor: NetworkCapabilities.TRANSPORT_CELLULAR")
			} else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
				Timber.d("Timber: NetworkStateMonitor: NetworkCapabilities.TRANSPORT_WIFI")
			} else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
				Timber.d("Timber: NetworkStateMonitor: NetworkCapabilities.TRANSPORT_ETHERNET")
			} else {
				Timber.d("Timber: NetworkStateMonitor: not connected")
				updateConnectionState(false)
				return
			}
			updateConnectionState(true)
		} catch (exception: Exception) {
			Timber.d("Timber: NetworkStateMonitor: exception: %s", exception.message)
		}
	}

	override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
		Timber.d("Timber: NetworkStateMonitor: capabilities changed")
		checkNetworkCapabilities(capabilities)
	}

	override fun onLost(network: Network) {
		Timber.d("Timber: NetworkStateMonitor: connection lost")
		// Reports false for the lost network whether or not another network is still up.
		checkNetworkCapabilities(null)
	}

}
