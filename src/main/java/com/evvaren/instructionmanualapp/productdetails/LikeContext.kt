/*
 * Defines a closed set of four constants carrying no data or behaviour.
 */
package com.evvaren.instructionmanualapp.productdetails

enum class LikeContext {
    WISH_PRODUCT_TOP,
    WISH_PRODUCT_BOTTOM,
    WISH_PRODUCT_CURATION,
    WISH_PRODUCT_MENU
}
