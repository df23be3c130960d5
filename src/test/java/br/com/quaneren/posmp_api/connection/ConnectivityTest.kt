/*
 * Checks when Connectivity wants a proxy and how it writes the JVM proxy properties. The tests
 * control the inputs in three places: SmartPosHost.setNetwork and SmartPosHost.proxy, the mobile
 * and Wi-Fi entries of the shadow ConnectivityManager set by network(), and the preferred APN that
 * ApnProvider answers under the telephony authority. Connectivity is created after
 * SmartPosHost.install and after the provider is registered. Each enable is followed by idling the
 * main looper. The proxy system properties are cleared after every test because they are
 * process-wide.
 */
package br.com.quaneren.posmp_api.connection

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.telephony.TelephonyManager
import br.com.quaneren.smartPOSService.SmartPosHost
import br.com.quaneren.smartPOSService.preferences.IProxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConnectivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var connectivity: Connectivity

    /** The preferred APN the telephony provider reports. */
    class ApnProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query returns one row whose apn column holds the companion's apn, whatever the URI
         * or selection, so a test changes the APN by assigning it.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("apn")).apply { addRow(arrayOf(apn)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        /**
         * The field is static, so a value set in one test stays for the next.
         */
        companion object { var apn = "" }
    }

    /**
     * Sets both network types on each call so a test can move between mobile and Wi-Fi; mobile is
     * reported as NETWORK_TYPE_LTE, which Connectivity names 4G.
     */
    private fun network(mobile: Boolean, wifi: Boolean) {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
            if (mobile) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true,
            if (mobile) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED))
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
            if (wifi) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true,
            if (wifi) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED))
    }

    /**
     * Connectivity learns of the change through this broadcast, which is delivered when the looper
     * idles.
     */
    private fun networkChanged() {
        app.sendBroadcast(Intent("android.intent.action.SIM_STATE_CHANGED"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Before
    fun host() {
        SmartPosHost.install(app)
        // Registered under the telephony authority so that Connectivity's APN query reaches
        // ApnProvider.
        Robolectric.setupContentProvider(ApnProvider::class.java, "telephony")
        connectivity = Connectivity(app)
    }

    @After
    fun clearProxy() {
        // Connectivity sets these as JVM-wide system properties, which would otherwise carry over
        // into later tests.
        for (p in listOf("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"))
            System.clearProperty(p)
    }

    @Test
    fun proxyOfThePreferencesServiceIsUsedOnlyOnMobile() {
        // With these flags the proxy comes from SmartPosHost.proxy, and the APN plays no part.
        SmartPosHost.setNetwork(false, true)
        SmartPosHost.proxy = IProxy("127.0.0.1", 3128)
        network(mobile = true, wifi = false)
        connectivity.enable()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("4G", connectivity.mobileNetworkType)
        assertTrue(connectivity.isUsingProxy)
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"))
        assertEquals("3128", System.getProperty("https.proxyPort"))

        // the service drops its proxy
        SmartPosHost.proxy = null
        // checkProxy reads the service's proxy again without a network change; when there is none,
        // the properties become empty strings rather than being removed.
        connectivity.checkProxy()
        assertFalse(connectivity.isUsingProxy)
        assertEquals("", System.getProperty("http.proxyHost"))

        // on Wi-Fi no proxy is wanted, whatever the service says
        SmartPosHost.proxy = IProxy("127.0.0.1", 3128)
        network(mobile = false, wifi = true)
        // After the broadcast, mobileNetworkType is null because mobile is disconnected, and
        // shouldUseProxy is false on Wi-Fi even though the service still offers a proxy.
        networkChanged()
        assertFalse(connectivity.shouldUseProxy())
        assertEquals(null, connectivity.mobileNetworkType)
        connectivity.disable()
    }

    @Test
    fun privateNetworkWantsTheProxyOnlyOnItsApns() {
        // With these flags the choice depends on the APN; shouldUseProxy is read again after
        // ApnProvider.apn changes with no broadcast, so it queries the APN on each call.
        SmartPosHost.setNetwork(true, false)
        ApnProvider.apn = "internet.operadora.com.br"
        network(mobile = true, wifi = false)
        connectivity.enable()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(connectivity.shouldUseProxy())
        assertFalse(connectivity.isUsingProxy)

        ApnProvider.apn = "m2m.bcvero.com.br"
        assertTrue(connectivity.shouldUseProxy())
        connectivity.disable()
    }
}
