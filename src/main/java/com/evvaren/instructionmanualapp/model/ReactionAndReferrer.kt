/*
 * A closed set of reactions a user can send, each pairing an action with the kind and id of the
 * thing it refers to.
 */
package com.evvaren.instructionmanualapp.model

sealed class ReactionAndReferrer private constructor(
        val action: String,
        val referrerType: String,
        val referrerId: String
) {
    class LikeCuration(curationArticle: CurationArticle) : ReactionAndReferrer("like", "curation", curationArticle.articleID.toString())
    /**
     * For example, LikeProduct(42) gives action "like", referrerType "product" and referrerId
     * "42".
     */
    class LikeProduct(productId: Long) : ReactionAndReferrer("like", "product", productId.toString())
    class BoughtProduct(productId: Long) : ReactionAndReferrer("bought", "product", productId.toString())
}
