/*
 * Defines a closed set of three constants carrying no data or behaviour.
 */
package com.evvaren.instructionmanualapp.productdetails

enum class BoughtContext {
    BOUGHT_PRODUCT_TOP,
    BOUGHT_PRODUCT_CURATION,
    BOUGHT_PRODUCT_MENU
}
