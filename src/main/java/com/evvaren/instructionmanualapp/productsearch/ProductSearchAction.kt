/*
 * Maps the string value of an expected post-search action to its enum constant.
 */
package com.evvaren.instructionmanualapp.productsearch

/**
 * 商品検索後に期待するアクション.
 */
enum class ProductSearchAction(val value: String) {
    REGISTER_OWNERSHIP("register_ownership"),
    SHOW_PRODUCT("show_product");

    companion object {
        /**
         * 値から型を取得.
         */
        fun getProductSearchAction(str: String): ProductSearchAction {
            // Compares each constant's value; an unknown string falls back, e.g. "show_product"
            // gives SHOW_PRODUCT and "other" gives REGISTER_OWNERSHIP.
            for (action in values()) {
                if (action.value == str) {
                    return action
                }
            }
            return REGISTER_OWNERSHIP
        }
    }
}
