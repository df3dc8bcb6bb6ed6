/*
 * Names where a product details screen was opened from as a path-like string, so
 * LinkageAction("x") gives "linkage/x".
 */
package com.evvaren.instructionmanualapp.model

sealed class ProductDetailsContext(val name: String) {
    companion object {
        /**
         * Always wraps the name in Raw without matching the fixed contexts.
         */
        fun from(contextName: String) = Raw(contextName)
    }

    object Direct : ProductDetailsContext("direct")
    object Search : ProductDetailsContext("products/search")
    object NetworkScan : ProductDetailsContext("products/network/search")
    object ShowProduct : ProductDetailsContext("products/search/show_product")

    class LinkageAction(action: String) : ProductDetailsContext("linkage/$action")

    class TopTab(tab: com.evvaren.instructionmanualapp.model.TopTab) : ProductDetailsContext(tab.name)

    class Raw(name: String) : ProductDetailsContext(name)
    class ChannelOwnershipScreen(screen: com.evvaren.instructionmanualapp.model.ChannelOwnershipScreen) :
            ProductDetailsContext("channels/${screen.channelName}/ownerships/${screen.name}")
}
