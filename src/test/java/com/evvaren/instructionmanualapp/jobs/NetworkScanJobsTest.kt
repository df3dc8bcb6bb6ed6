/*
 * Runs the network scan screen under Robolectric, reached through the debug-mode settings, and
 * checks what it lists. The Wi-Fi state is set through the WifiManager shadow before the scan
 * starts. A UPnP device is run on loopback for the first test, and that test ends the NSD
 * discovery by hand so the scan moves on to its ping sweep. runUntil advances the main looper in
 * 100 ms steps under a 60 s wall-clock limit, which the asynchronous discovery steps need. The
 * backend and device are nullable fields, created only by the tests that need them and stopped
 * afterwards when present.
 */
package com.evvaren.instructionmanualapp.jobs

import android.content.Context
import android.net.DhcpInfo
import android.net.nsd.NsdManager
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.dataset.NetworkScanDataSet
import com.evvaren.instructionmanualapp.model.Product
import com.evvaren.instructionmanualapp.networkscan.ConfirmLinkDeviceFragment
import com.evvaren.instructionmanualapp.networkscan.NetworkScanActivity
import com.evvaren.instructionmanualapp.networkscan.PingDiscovery
import com.evvaren.instructionmanualapp.settings.DebugModeActivity
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.stub.UpnpDeviceStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NetworkScanJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * Stays null in tests that start no backend, and stop then skips it.
     */
    private var backend: JobsBackend? = null
    private var device: UpnpDeviceStandIn? = null

    @After
    fun stop() {
        device?.stop()
        backend?.stop()
    }

    /** Runs the main looper, its clock going forward, until `done` holds. */
    private fun runUntil(done: () -> Boolean) {
        // The limit is wall-clock time, not looper time, so a condition that never holds fails
        // after about a minute.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each round moves the paused main looper's clock forward 100 ms and runs the tasks
            // due by then; the short sleep gives background threads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private fun openScanFromDebugMode(connected: Boolean): NetworkScanActivity {
        // connected picks the supplicant state: COMPLETED reports a joined network and
        // DISCONNECTED reports none, which the second test relies on to get the unconnected
        // message.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setSupplicantState(if (connected) SupplicantState.COMPLETED else SupplicantState.DISCONNECTED)
        })
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { ipAddress = 0x0100007f }) // this device: 127.0.0.1
        SettingData.sharedInstance().debugMode = true
        val debug = Robolectric.buildActivity(DebugModeActivity::class.java).setup().get()
        // The group's title and its row read alike: tap the row.
        fun rows(v: android.view.View): List<android.view.View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { rows(g.getChildAt(it)) } } ?: emptyList())
        // rows lists the view tree with each parent before its children, so last picks the deepest
        // clickable view that contains the label, which is the row rather than the group title.
        rows(debug.window.decorView).last { it.hasOnClickListeners() && it.find(app.getString(R.string.debug_mode_item_network_scan)) != null }.performClick()
        val intent = shadowOf(app).nextStartedActivity
        val scan = Robolectric.buildActivity(NetworkScanActivity::class.java, intent).setup().get()
        // Nothing is scanned until the start button is pressed.
        scan.findViewById<android.view.View>(R.id.searchStartButton).performClick()
        return scan
    }

    @Test
    fun theScanListsTheUpnpDeviceOnLoopbackAndFinishes() {
        backend = JobsBackend()
        // The device answers on the app's own SSDP address and port and reports the name checked
        // below.
        device = UpnpDeviceStandIn.start(app.getString(R.string.ssdp_search_address), app.resources.getInteger(R.integer.ssdp_port),
            "Living room TV", "Acme", "TV One", "TV-100")
        val scan = openScanFromDebugMode(true)
        runUntil { NetworkScanDataSet.count() > 0 }
        val row = NetworkScanDataSet.getData(0)!!
        assertEquals("127.0.0.2", row.deviceInfo.ipAddress)
        assertEquals("Living room TV", row.deviceInfo.name)
        assertEquals("uPnP", row.discovery)
        // The icon URL carries a port the test cannot know in advance, so only its shape is
        // matched.
        assertTrue(row.icon, Regex("http://127\\.0\\.0\\.2:\\d+/icon\\.png").matches(row.icon))

        // mDNS: the network answers with no services; then the ping sweep of this device's subnet ends the scan.
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        // The scan registers its mDNS listener asynchronously, and the test waits for it before
        // ending discovery.
        runUntil { !nsd.getDiscoveryListeners("_services._dns-sd._udp").isNullOrEmpty() }
        // Calling onDiscoveryStopped on the single listener ends mDNS discovery with no services
        // found.
        nsd.getDiscoveryListeners("_services._dns-sd._udp")!!.single().onDiscoveryStopped("_services._dns-sd._udp")
        val list = scan.findViewById<ListView>(R.id.devices_list_view)
        // The last row turns into the RESTART view type once the scan has finished.
        runUntil { list.adapter.getItemViewType(list.adapter.count - 1) == NetworkScanActivity.DeviceListAdapter.ViewType.RESTART.ordinal }
        // The sweep went over the loopback Wi-Fi address's network, each address dotted.
        val swept = ShadowLog.getLogsForTag(PingDiscovery.TAG).map { it.msg.removeSuffix(" Reachable") }
        // The three samples have different third octets, so the sweep went past a single block of
        // 256 addresses.
        assertTrue("swept ${swept.take(3)}", swept.containsAll(listOf("127.0.0.1", "127.0.1.1", "127.0.3.254")))
        val view = list.adapter.getView(0, null, list)
        assertEquals(app.getString(R.string.network_scan_item_ip_address, "127.0.0.2"), view.findViewById<TextView>(R.id.host_address_text).text.toString())
    }

    @Test
    fun withoutWifiTheScanSaysSoAndListsNothing() {
        openScanFromDebugMode(false)
        // Without a connection the scan shows a dialog instead of scanning.
        runUntil { topDialog() != null }
        assertEquals(app.getString(R.string.network_scan_unconnected_message), dialogText())
        assertTrue(NetworkScanDataSet.count() == 0)
    }

    @Test
    fun theLinkConfirmationClosesWhenItsScreenIsRecreated() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        ConfirmLinkDeviceFragment.showDialog(host.get().supportFragmentManager, Product(SafeJSONObject("{\"name\":\"TV One\"}"))) { }
        // Lets the dialog's fragment transaction run, so the dialog exists before the host is
        // recreated.
        idle()
        host.recreate()
        idle()
        // After recreate has destroyed and rebuilt the host, no ConfirmLinkDeviceFragment may come
        // back.
        assertTrue(host.get().supportFragmentManager.fragments.none { it is ConfirmLinkDeviceFragment })
    }
}
