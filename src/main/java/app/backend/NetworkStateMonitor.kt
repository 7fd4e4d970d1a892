package app.backend

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import timber.log.Timber as Logger
import app.settings.AppSettings

class NetworkStateMonitor : ConnectivityManager.NetworkCallback() {

	companion object {
		// Volatile: writes to this field immediately made visible to other threads.
		@Volatile
		private var instance : NetworkStateMonitor? = null

		// Get this to get your instance.
		fun getInstance() : NetworkStateMonitor {
			// Double-checked locking with @Volatile gives at most one instance across threads.
			return instance ?: synchronized(this) {
				instance ?: NetworkStateMonitor().also { instance = it }
			}
		}
	}

	private fun updateConnectionState(connected: Boolean) {
		val goodToGo = connected
		with(AppSettings.getInstance().networkConnection.value) {
			// Writes only when the state changes, unless a forced update is requested.
			if (this != goodToGo || AppSettings.getInstance().isNetworkRetry) {
				Logger.d("Timber: NetworkStateMonitor: updating connected to %s", goodToGo)
				AppSettings.getInstance().networkConnection.postValue(goodToGo)
			}
		}
	}

	fun checkNetworkCapabilities(networkCapabilities: NetworkCapabilities?) {
		try {
			Logger.d("Timber: NetworkStateMonitor: checking network connection")
			val actNw = networkCapabilities
			if (actNw == null) {
				Logger.d("Timber: NetworkStateMonitor: not connected")
				updateConnectionState(false)
				return
			} else if (!actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
				Logger.d("Timber: NetworkStateMonitor: NetworkCapabilities.NET_CAPABILITY_INTERNET")
				updateConnectionState(false)
				return
			} else if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
				Logger.d("Timber: NetworkStateMonitor: NetworkCapabilities.TRANSPORT_CELLULAR")
			} else if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
				Logger.d("Timber: NetworkStateMonitor: NetworkCapabilities.TRANSPORT_WIFI")
			} else if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
				Logger.d("Timber: NetworkStateMonitor: NetworkCapabilities.TRANSPORT_ETHERNET")
			} else {
				Logger.d("Timber: NetworkStateMonitor: not connected")
				updateConnectionState(false)
				return
			}
			updateConnectionState(true)
		} catch (exception: Exception) {
			Logger.d("Timber: NetworkStateMonitor: exception: %s", exception.message)
		}
	}

	override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
		Logger.d("Timber: NetworkStateMonitor: capabilities changed")
		checkNetworkCapabilities(capabilities)
	}

	override fun onLost(network: Network) {
		Logger.d("Timber: NetworkStateMonitor: connection lost")
		// A lost network has no capabilities, so null reports it as disconnected.
		checkNetworkCapabilities(null)
	}

}
