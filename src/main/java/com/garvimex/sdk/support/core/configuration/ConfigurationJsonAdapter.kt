/*
 * Converts Configuration to and from JSON with Moshi, handing each of the five sections to a
 * nested adapter obtained once at construction. Reading walks the object key by key and records in
 * a bit mask which optional sections appeared. It then builds the result either through the
 * primary constructor or through a defaults-aware constructor found by reflection and cached.
 * Writing emits all five keys in a fixed order.
 */
package com.garvimex.sdk.support.core.configuration

import com.garvimex.sdk.support.GarviMexSupport
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ConfigurationJsonAdapter(moshi: Moshi) : JsonAdapter<Configuration>() {
    /**
     * Key order here fixes the indexes that selectName returns in fromJson, so it must stay in
     * step with the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("callCenterInformation",
            "call", "chat", "remote", "appCallout")

    private val hoursAdapter: JsonAdapter<GarviMexSupport.Hours> =
            moshi.adapter(GarviMexSupport.Hours::class.java, emptySet(), "hours")

    private val callAdapter: JsonAdapter<Configuration.Call> =
            moshi.adapter(Configuration.Call::class.java, emptySet(), "call")

    private val chatAdapter: JsonAdapter<Configuration.Chat> =
            moshi.adapter(Configuration.Chat::class.java, emptySet(), "chat")

    private val zaltaRoAdapter: JsonAdapter<Configuration.ZaltaRo> =
            moshi.adapter(Configuration.ZaltaRo::class.java, emptySet(), "zaltaRo")

    private val appCalloutAdapter: JsonAdapter<Configuration.AppCallout> =
            moshi.adapter(Configuration.AppCallout::class.java, emptySet(), "appCallout")

    /**
     * Filled lazily on the first read that lacks an optional section; volatile so other threads
     * see the cached constructor.
     */
    @Volatile
    private var constructorRef: Constructor<Configuration>? = null

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("Configuration").append(')') }

    override fun fromJson(reader: JsonReader): Configuration {
        // Starts with every bit set; bits 1 to 4 are cleared when call, chat, remote or appCallout
        // is read, even if its value is JSON null.
        var localMask = -1

        var hours: GarviMexSupport.Hours? = null
        var call: Configuration.Call? = null
        var chat: Configuration.Chat? = null
        var zaltaRo: Configuration.ZaltaRo? = null
        var appCallout: Configuration.AppCallout? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit null for callCenterInformation fails here; a missing key fails
                    // later, after endObject.
                    hours = hoursAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hours",
                            "callCenterInformation",
                            reader)
                }
                1 -> {
                    call = callAdapter.fromJson(reader)
                    localMask = localMask and (1 shl 1).inv()
                }
                2 -> {
                    chat = chatAdapter.fromJson(reader)
                    localMask = localMask and (1 shl 2).inv()
                }
                3 -> {
                    zaltaRo = zaltaRoAdapter.fromJson(reader)
                    localMask = localMask and (1 shl 3).inv()
                }
                4 -> {
                    appCallout = appCalloutAdapter.fromJson(reader)
                    localMask = localMask and (1 shl 4).inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are skipped; a repeated known key simply overwrites the earlier
                    // value.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // All optional properties were present: use the primary constructor.
        return if (localMask == -31) {
            Configuration(
                    hours = hours ?: throw Util.missingProperty("hours",
                            "callCenterInformation", reader),
                    call = call,
                    chat = chat,
                    zaltaRo = zaltaRo,
                    appCallout = appCallout
            )
        } else {
            // Example: only call present gives mask -3, leaving bits 2 to 4 set, so the
            // constructor below fills chat, zaltaRo and appCallout with their defaults.
            val localConstructor: Constructor<Configuration> = this.constructorRef ?: run {
                val constructor = Configuration::class.java.getDeclaredConstructor(GarviMexSupport.Hours::class.java,
                        Configuration.Call::class.java, Configuration.Chat::class.java,
                        Configuration.ZaltaRo::class.java, Configuration.AppCallout::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = constructor
                constructor
            }
            // The trailing null fills the marker parameter that sets this constructor apart from
            // the primary one.
            localConstructor.newInstance(hours ?: throw Util.missingProperty("hours",
                    "callCenterInformation", reader), call, chat, zaltaRo, appCallout, localMask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: Configuration?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Names for all five keys are emitted on every call; how null sections appear is left to
        // the nested adapters and the writer.
        writer.beginObject()
        writer.name("callCenterInformation")
        this.hoursAdapter.toJson(writer, value.hours)
        writer.name("call")
        this.callAdapter.toJson(writer, value.call)
        writer.name("chat")
        this.chatAdapter.toJson(writer, value.chat)
        writer.name("remote")
        this.zaltaRoAdapter.toJson(writer, value.zaltaRo)
        writer.name("appCallout")
        this.appCalloutAdapter.toJson(writer, value.appCallout)
        writer.endObject()
    }

}
