/*
 * Parses a UPnP device description XML body into a data class whose nullable fields come from
 * dotted tag paths. In init, parseXml flattens the document into (path, text) pairs in document
 * order. Known paths are copied into fields, and every pair is logged. Only the three constructor
 * properties take part in the generated equals, hashCode and copy, because the var fields are
 * declared in the class body.
 */
package com.evvaren.instructionmanualapp.networkscan

import android.net.Uri
import com.evvaren.instructionmanualapp.util.Log
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

data class UpnpDevice(
    val hostAddress: String,
    val baseUrl: String,
    val body: String,
) {
    /**
     * Each field stays null when its path does not occur in the body.
     */
    var friendlyName: String? = null
    var modelName: String? = null
    var modelUrl: String? = null
    var serialNumber: String? = null
    var manufacturerUrl: String? = null
    var modelNumber: String? = null
    var deviceType: String? = null
    var manufacturer: String? = null
    var urlBase: String? = null
    var uDN: String? = null
    var presentationUrl: String? = null
    var iconUrl: String? = null

    init {
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        parser.setInput(StringReader(body))

        val result = parseXml(parser)
        Log.d(TAG, "START $hostAddress")
        // A repeated path overwrites the earlier value, so with several icon elements the last url
        // wins. Whitespace-only text between container tags yields pairs such as "root.device"
        // that match no case.
        result.forEach { (keyString, value) ->
            when (keyString) {
                "root.device.friendlyName" ->
                    friendlyName = value

                "root.device.modelName" ->
                    modelName = value

                "root.device.modelURL" ->
                    modelUrl = value

                "root.device.serialNumber" ->
                    serialNumber = value

                "root.device.manufacturerURL" ->
                    manufacturerUrl = value

                "root.device.modelNumber" ->
                    modelNumber = value

                "root.device.deviceType" ->
                    deviceType = value

                "root.device.manufacturer" ->
                    manufacturer = value

                "root.URLBase" ->
                    urlBase = value

                "root.device.UDN" ->
                    uDN = value

                "root.device.presentationURL" ->
                    presentationUrl = value

                "root.device.iconList.icon.url" ->
                    iconUrl = value
            }
            Log.d(TAG, "$keyString: $value")
        }

        // Relative icon paths are resolved against the base URL
        if (!iconUrl.isNullOrEmpty() && Uri.parse(iconUrl).isRelative) {
            iconUrl = "${baseUrl.trimEnd('/')}/${iconUrl?.trimStart('/')}"
        }

        Log.d(TAG, "END")
    }

    /**
     * Recurses once per parser event and carries the path of open tags from the root.
     */
    private fun parseXml(
        parser: XmlPullParser,
        tags: List<String> = listOf(),
    ): List<Pair<String, String?>> {
        return when (parser.next()) {
            XmlPullParser.START_TAG -> {
                // Opening root, device and friendlyName builds ["root","device","friendlyName"],
                // which later becomes the key "root.device.friendlyName".
                parseXml(parser, tags + parser.name)
            }
            XmlPullParser.TEXT -> {
                (
                    if (parser.text.isNullOrEmpty()) {
                        listOf<Pair<String, String?>>()
                    } else {
                        listOf(tags.joinToString(".") to parser.text)
                    }
                    ) + parseXml(parser, tags)
            }
            XmlPullParser.END_TAG -> {
                // Closing a tag pops its name so that siblings get the correct path.
                parseXml(parser, tags.dropLast(1))
            }
            XmlPullParser.END_DOCUMENT -> {
                // The end of the document stops the recursion.
                listOf()
            }
            else -> parseXml(parser, tags)
        }
    }

    companion object {
        private const val TAG = "UpnpDevice"
    }
}
