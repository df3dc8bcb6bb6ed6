/*
 * Routes taps on products, ownership records and curated articles to the right screen, sending an
 * analytics event before each launch. The three public entry points differ only in which ids they
 * know. All product launches go through launchProductDetailsActivity, and an id of 0 stands for
 * none, matching the > 0 checks.
 */
package com.evvaren.instructionmanualapp.common

import android.net.Uri

import androidx.fragment.app.FragmentActivity

import com.evvaren.instructionmanualapp.dataset.CurationDataSet
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.model.CurationArticle
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.model.ProductDetailsContext
import com.evvaren.instructionmanualapp.productcontent.WebContentActivity
import com.evvaren.instructionmanualapp.productdetails.ProductDetailsActivity
import com.evvaren.instructionmanualapp.util.EventTracker.Event

class ProductDetailsActivityLauncher(private val mActivity: FragmentActivity) {

    fun openWithIds(productId: Long, ownershipId: Long, articleId: Long, productDetailsContext: ProductDetailsContext) {
        // A non-positive product id does nothing: no event and no launch.
        if (productId > 0L) {
            // Ownership takes priority over article when choosing the event, e.g. ownership 5 with
            // article 9 sends the ownership event; the launch still passes all three ids.
            if (ownershipId > 0L) {
                // 所有権関連から
                Event.ProductsClickProductOnOwnership(productId, ownershipId).send()
            } else if (articleId > 0L) {
                // 記事中
                Event.ProductsClickProductOnArticle(productId, articleId).send()
            } else {
                Event.ProductsClickProduct(productId).send()
            }

            launchProductDetailsActivity(productId, articleId, ownershipId, productDetailsContext)
        }
    }

    fun openWithArticle(article: CurationArticle, productDetailsContext: ProductDetailsContext, callback: () -> Unit) {
        // A linked product wins over an external link; an article with neither is not opened or
        // marked visited.
        if (article.productID > 0L) {
            // 製品関連付けがあれば、その製品の詳細画面へ
            Event.ProductsClickProductOnArticle(article.productID, article.articleID).send()

            CurationDataSet.curationDataSet().visitArticle(article)

            // The ownership is looked up from the product so it reaches the details screen; no
            // match becomes 0.
            val ownershipId = OwnershipDataSet.dataSet().findOwnershipId(article.productID)
            launchProductDetailsActivity(article.productID, article.articleID, ownershipId ?: 0L, productDetailsContext)
        } else if (article.linkTo != null) {
            Event.CurationsClickArticle(article.articleID, article.linkTo).send()
            CurationDataSet.curationDataSet().visitArticle(article)

            // 外部リンクへ
            launchWebContentActivity(Uri.parse(article.linkTo ?: ""), article.caption ?: "")
        }
        // Runs whether or not anything was launched.
        callback.invoke()
    }

    fun openWithOwnership(ownership: Ownership, productDetailsContext: ProductDetailsContext) {
        if (ownership.productId > 0L) {
            Event.ProductsClickProductOnOwnership(ownership.productId, ownership.ownershipId).send()
            // No article is involved here, so 0 is passed as the article id.
            launchProductDetailsActivity(ownership.productId, 0L, ownership.ownershipId, productDetailsContext)
        }
    }

    private fun launchProductDetailsActivity(productId: Long, articleId: Long, ownershipId: Long,
                                             productDetailsContext: ProductDetailsContext) {
        val intent = ProductDetailsActivity.newIntent(mActivity, productId, articleId, ownershipId, productDetailsContext)
        mActivity.startActivity(intent)
    }

    private fun launchWebContentActivity(uri: Uri, title: String) {
        // The intent is built with the application context but started from the activity.
        val intent = WebContentActivity.newIntent(mActivity.applicationContext, uri, title)
        mActivity.startActivity(intent)
    }
}
