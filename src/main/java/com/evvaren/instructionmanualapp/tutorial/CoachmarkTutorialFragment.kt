/*
 * Shows one coachmark tutorial as a pager of image pages and reports a status bitmask when it
 * closes. Each Coachmark owns one bit, 1 shl its ordinal. toBeShown picks the first coachmark
 * whose bit is unset and whose tab condition holds, and newInstance stores that coachmark with its
 * bit already OR-ed into the status. Tapping a page advances the pager. The close button,
 * scrolling past the last page, or a tap on the last page all go through onCloseButton, which
 * passes the stored status to onClose.
 */
package com.evvaren.instructionmanualapp.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.dataset.TopTabDataSet
import com.evvaren.instructionmanualapp.util.EventTracker
import kotlin.math.abs

private const val BUNDLE_COACHMARK = "coachmark"
private const val BUNDLE_NEXT_STATUS = "nextStatus"

/**
 * A simple [Fragment] subclass.
 * Use the [CoachmarkTutorialFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class CoachmarkTutorialFragment : Fragment(R.layout.fragment_coachmark_tutorial) {

    companion object {
        const val CURRENT_COACHMARK_VERSION = "11.0"

        /**
         * The stored status already carries this coachmark's bit, so the value later given to
         * onClose marks it as seen; for example, status 0b00001 with OWNERSHIPS_TABS (mask
         * 0b00010) stores 0b00011.
         */
        fun newInstance(coachmark: Coachmark, status: Int): CoachmarkTutorialFragment =
            CoachmarkTutorialFragment().apply {
                arguments = Bundle().apply {
                    putInt(BUNDLE_COACHMARK, coachmark.ordinal)
                    putInt(BUNDLE_NEXT_STATUS, status or coachmark.mask)
                }
            }

        /**
         * The order of the elvis chain sets the priority. REGISTRATION and TAB_LOCATIONS need only
         * an unset bit, while the other three also need their tab. Example: status 0b00001 on
         * CHANNELS skips REGISTRATION (bit set) and OWNERSHIPS_TABS (wrong tab), then returns
         * CHANNELS_CUSTOM (mask 0b00100). It returns null when no check passes.
         */
        fun toBeShown(status: Int, tabLocation: TopTabDataSet.TabLocation): Coachmark? =
            Coachmark.REGISTRATION.check(status, true)
                ?: Coachmark.OWNERSHIPS_TABS.check(status, TopTabDataSet.TabLocation.OWNERSHIPS == tabLocation)
                ?: Coachmark.CHANNELS_CUSTOM.check(status, TopTabDataSet.TabLocation.CHANNELS == tabLocation)
                ?: Coachmark.SETTINGS_ITEMS.check(status, TopTabDataSet.TabLocation.SETTINGS == tabLocation)
                ?: Coachmark.TAB_LOCATIONS.check(status, true)
    }

    enum class Coachmark(val pages: List<Int>) {
        REGISTRATION(listOf(
            R.drawable.coachmark_tutorial_page_08
        )),
        OWNERSHIPS_TABS(listOf(
            R.drawable.coachmark_tutorial_page_02
        )),
        CHANNELS_CUSTOM(listOf(
            R.drawable.coachmark_tutorial_page_04
        )),
        SETTINGS_ITEMS(listOf(
            R.drawable.coachmark_tutorial_page_06,
            R.drawable.coachmark_tutorial_page_07
        )),
        TAB_LOCATIONS(listOf(
            R.drawable.coachmark_tutorial_page_01,
            R.drawable.coachmark_tutorial_page_03,
            R.drawable.coachmark_tutorial_page_05
        ));

        /**
         * Both the bit and the bundled value come from ordinal, so reordering or inserting
         * constants changes what existing status values and arguments mean.
         */
        val mask: Int = 1 shl this.ordinal

        fun check(status: Int, condition: Boolean): Coachmark? =
            if ((status and mask) == 0 && condition) this else null
    }

    private val coachmark: Coachmark by lazy {
        // Missing arguments fall back to ordinal 0, which is REGISTRATION.
        Coachmark.values()[arguments?.getInt(BUNDLE_COACHMARK) ?: 0]
    }

    private val nextStatus: Int by lazy {
        arguments?.getInt(BUNDLE_NEXT_STATUS) ?: 0
    }

    /**
     * Receives nextStatus on close; it is set by the host and is not kept in the arguments.
     */
    var onClose: ((Int) -> Unit)? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val viewPager = view.findViewById<TutorialPageViewPager>(R.id.coachmark_tutorial_pager)
        val pageView = view.findViewById<TutorialPageControlView>(R.id.coachmark_tutorial_page_view)

        // On the last page (currentItem + 1 >= count, e.g. index 2 of 3 pages) a tap closes;
        // otherwise it smooth-scrolls to the next page.
        val tutorialAdapter = TutorialAdapter(childFragmentManager, coachmark.pages) {
            viewPager.adapter?.run {
                if (viewPager.currentItem + 1 >= count) {
                    onCloseButton()
                }
            }
            viewPager.setCurrentItem(viewPager.currentItem + 1, true)
        }
        pageView.setPageDotResIds(R.drawable.coachmark_tutorial_page_off, R.drawable.coachmark_tutorial_page_on)
        // The dot count comes from the same page list the pager shows, so dots and pages stay in
        // step.
        pageView.pageNum = tutorialAdapter.count
        viewPager.adapter = tutorialAdapter
        viewPager.onPageChange = {
            pageView.setCurrentPageIndex(it)
        }
        viewPager.onLastPageScrolled = {
            onCloseButton()
        }
        // For a page in view, alpha falls with its distance from centre, and translationX of width
        // times -position undoes the pager's slide so pages cross-fade in place; at position 0.5,
        // alpha is 0.5 and the page shifts left by half the width.
        viewPager.setPageTransformer(false) { page, position ->
            if (!(position >= -1f) && !(position <= 1f)) {
                page.alpha = 0.0f
            } else {
                page.alpha = 1.0f - abs(position)
                page.translationX = view.width * -position
            }
        }

        view.findViewById<ImageButton>(R.id.coachmark_tutorial_close_button).setOnClickListener {
            onCloseButton()
        }

        EventTracker.Event.LaunchOpenCoachmarkTutorial().send()
    }

    internal fun onCloseButton() {
        // A coachmark recreated after a rotation or a restore has lost its listener: closing only
        // removes it, and the top screen shows it again on a later resume.
        onClose?.let { it(nextStatus) } ?: parentFragmentManager.beginTransaction().remove(this).commit()
    }

    /**
     * Every page shares the one onClick, and only the current page is resumed.
     */
    class TutorialAdapter(
        fm: FragmentManager,
        val pageImages: List<Int>,
        val onClick: () -> Unit
    ): FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(position: Int): ImageFragment =
            ImageFragment.newInstance(pageImages[position], onClick)

        override fun getCount(): Int = pageImages.size
    }

    /**
     * The default gives the no-argument constructor that the pager's fragment manager recreates
     * pages with; a recreated page ignores taps.
     */
    class ImageFragment(val onClick: () -> Unit = {}): Fragment() {
        companion object {
            fun newInstance(resId: Int, onClick: () -> Unit): ImageFragment =
                ImageFragment(onClick).apply {
                    arguments = Bundle().apply {
                        putInt("resId", resId)
                    }
                }
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View = when(val bundle = arguments) {
            // With no arguments the page is blank and ignores taps.
            null -> inflater.inflate(R.layout.fragment_coachmark_tutorial_image, null)
            else -> {
                inflater.inflate(R.layout.fragment_coachmark_tutorial_image, null).apply {
                    findViewById<ImageView>(R.id.coachmark_tutorial_image_view)
                        .setImageResource(bundle.getInt("resId"))
                    setOnClickListener {
                        onClick()
                    }
                }
            }
        }
    }

}
