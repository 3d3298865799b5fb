/*
 * Runs the SDK's BLE scan against hand-built advertisements and checks the module profile each
 * listed device gets. Each test advertises through the bench's adapter, either with a
 * BleDevicePeer set to a Protocol and flags, or with raw bytes built by field, services and hex.
 * It then waits for the MAC with bench.listed and reads bleCapability.moduleProfile. Before every
 * test, start configures two extra products and begins scanning; stop tears the bench down
 * afterwards.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.TestHost
import com.gizwits.smart.sdk.common.AuthenticationMethodEnum
import com.gizwits.smart.sdk.common.BlueToothVersion
import com.gizwits.smart.sdk.common.GizBleModuleProfile
import com.gizwits.smart.sdk.common.GizBleModuleVariant
import com.gizwits.smart.sdk.common.GizProtocolVersionEnum
import com.gizwits.smart.sdk.common.ProductInfoStruct
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import stubs.ble.BleDevicePeer
import stubs.ble.BleDevicePeer.Protocol

/**
 * The advertisement formats the scan callback reads (GizBluetoothModuleFactory): Gizwits V5
 * (company 0x3D00 and a capability mask), V2 told apart by field length, QingKe (company 0x0922)
 * and the CMB name format;
 * each listed device's module profile is what its advertisement says.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class BleAdvertisementTest {
    /**
     * JUnit creates one instance per test method, so each test gets a new bench.
     */
    private val bench = BleTestBench()

    @Before
    fun start() {
        // The two extra products let the 0xD459 name format and the 0x0922 format resolve to a
        // configured product. The "12" is what the name's device-type digits are matched against.
        bench.start(bench.configuration(
            ProductInfoStruct(CMB_PRODUCT_KEY, TestHost.PRODUCT_SECRET, "12"), ProductInfoStruct(QINGKE_PRODUCT_KEY, TestHost.PRODUCT_SECRET),
        ))
        // Scanning is already running when a test starts, so each test only has to advertise.
        GizSDKManager.startBleScan()
    }

    @After
    fun stop() = bench.stop()

    /**
     * Suspends until the MAC is listed. The !! throws NullPointerException if the listed device
     * has no profile.
     */
    private suspend fun profileOf(mac: String): GizBleModuleProfile = bench.listed(mac).bleCapability.moduleProfile!!

    /**
     * Builds one AD structure: a length byte that counts the type byte plus the data, then the
     * type, then the data. For example, 2 data bytes give [03][type][d0][d1].
     */
    private fun field(type: Int, data: ByteArray) = byteArrayOf((data.size + 1).toByte(), type.toByte()) + data

    /**
     * A 16-bit service UUID list (type 0x03) in little-endian order, so 0xABF0 becomes F0 AB.
     */
    private fun services(uuid: Int) = field(0x03, byteArrayOf(uuid.toByte(), (uuid shr 8).toByte()))

    /**
     * Two hex digits per byte, so "0A1B" gives [0x0A, 0x1B].
     */
    private fun hex(text: String) = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun aV5AdvertisementsMaskGivesTheModulesProfile() = runBlocking<Unit> {
        // The two peers differ in every flag, so each profile field is checked in both states.
        bench.peer(Protocol.V5, "A1B2C3D4E601").apply {
            bleVersion = 0; supportsOta = false; requiresAuthentication = false; oneKey = true; configured = false; start()
        }
        bench.peer(Protocol.V5, "A1B2C3D4E602").apply {
            bleVersion = 2; supportsOta = true; requiresAuthentication = true; oneKey = false; configured = true; start()
        }
        val (first, second) = listOf("A1B2C3D4E601", "A1B2C3D4E602").map { profileOf(it) }
        // bleVersion 0 gives BLE4 and 2 gives BLE50. oneKey chooses ONE_KEY over ONE_PRODUCT_KEY.
        assertEquals(listOf(GizProtocolVersionEnum.V5, BlueToothVersion.BLE4, false, false, AuthenticationMethodEnum.ONE_KEY, false),
            with(first) { listOf(protocolVersion, blueToothVersion, supportOTA, requiresAuthentication, authenticationMethod, configured) })
        assertEquals(listOf(GizProtocolVersionEnum.V5, BlueToothVersion.BLE50, true, true, AuthenticationMethodEnum.ONE_PRODUCT_KEY, true),
            with(second) { listOf(protocolVersion, blueToothVersion, supportOTA, requiresAuthentication, authenticationMethod, configured) })
    }

    @Test
    fun v2AdvertisementsAreReadByTheirFieldLengths() = runBlocking<Unit> {
        // [16][product key][1][state] and [mac 6]: unconfigured, no authentication.
        bench.peer(Protocol.V2, "A1B2C3D4E611").apply { configured = false; requiresAuthentication = false; start() }
        // [product key 16] and [1 byte][mac 6], no state: configured, authentication required.
        BleDevicePeer.advertise(bench.adapter, "A1B2C3D4E612",
            services(0xABF0) + field(0xFF, hex(TestHost.PRODUCT_KEY)) + field(0xFF, hex("00A1B2C3D4E612")))
        // State bit 3: the module takes 5 GHz Wi-Fi credentials.
        BleDevicePeer.advertise(bench.adapter, "A1B2C3D4E613",
            services(0xABF0) + field(0xFF, byteArrayOf(16) + hex(TestHost.PRODUCT_KEY) + byteArrayOf(1, 0x08)) + field(0xFF, hex("A1B2C3D4E613")))

        // profileOf waits for each MAC in turn, so the list follows the order of the
        // advertisements above.
        val profiles = listOf("A1B2C3D4E611", "A1B2C3D4E612", "A1B2C3D4E613").map { profileOf(it) }
        assertEquals(listOf(GizProtocolVersionEnum.V2), profiles.map { it.protocolVersion }.distinct())
        // The peer started with configured = false is expected as the only unconfigured one.
        assertEquals(listOf(false, true, true), profiles.map { it.configured })
        assertEquals(listOf(false, true, true), profiles.map { it.requiresAuthentication })
        // Only the third advertisement sets state bit 3, so only it supports fuzzy config.
        assertEquals(listOf(false, false, true), profiles.map { it.supportFuzzyConfig })
    }

    @Test
    fun aCmbAdvertisementNamesItsProductByItsDeviceType() = runBlocking<Unit> {
        // The name goes in a complete-local-name field (0x09), and the manufacturer data (0xFF)
        // holds the MAC followed by one state byte.
        fun cmb(name: String, mac: String, state: Int) = BleDevicePeer.advertise(bench.adapter, mac,
            services(0xD459) + field(0x09, name.toByteArray()) + field(0xFF, hex(mac) + byteArrayOf(state.toByte())))
        cmb("CMB99-E622", "A1B2C3D4E622", 0x02) // a device type no configured product has
        cmb("CMB12-0000", "A1B2C3D4E623", 0x02) // a name that does not end in the MAC
        cmb("CMB12-E621", "A1B2C3D4E621", 0x01)

        // Only the third advertisement should be listed. The two before it are the rejected cases,
        // checked at the end.
        val device = bench.listed("A1B2C3D4E621")
        assertEquals(CMB_PRODUCT_KEY, device.productKey)
        val profile = device.bleCapability.moduleProfile!!
        assertEquals(listOf(GizProtocolVersionEnum.V2, false, GizBleModuleVariant.CHINA_MOBILE_AIJIA),
            listOf(profile.protocolVersion, profile.configured, profile.bleModuleVariant))
        // The list holds exactly this MAC, which shows the other two advertisements were not
        // listed.
        assertEquals(listOf("A1B2C3D4E621"), GizSDKManager.subscribeBluetoothDeviceList().first().map { it.mac })
    }

    @Test
    fun aQingKeAdvertisementCarriesItsProductKeyAsText() = runBlocking<Unit> {
        // [09 22][mask 0x05: BLE version 1, bit 2 set = not configured][mac 6][product key, 6 ASCII characters]
        BleDevicePeer.advertise(bench.adapter, "A1B2C3D4E631",
            services(0x0922) + field(0xFF, hex("092205A1B2C3D4E631") + QINGKE_PRODUCT_KEY.toByteArray()))
        val device = bench.listed("A1B2C3D4E631")
        // The key is read from the trailing ASCII bytes, not decoded as hex.
        assertEquals(QINGKE_PRODUCT_KEY, device.productKey)
        val profile = device.bleCapability.moduleProfile!!
        // BLE version 1 in the mask gives BLE42.
        assertEquals(listOf(BlueToothVersion.BLE42, false, false), listOf(profile.blueToothVersion, profile.configured, profile.requiresAuthentication))
    }

    companion object {
        /**
         * Six characters, to match the six ASCII bytes appended to the advertisement, unlike the
         * 32-hex-digit keys.
         */
        private const val QINGKE_PRODUCT_KEY = "T53NN8"
        private const val CMB_PRODUCT_KEY = "c0bc0bc0bc0bc0bc0bc0bc0bc0bc0bc0"
    }
}
