/*
 * Seeds the notifications tab list and the notification data set directly, without a server. It
 * then opens TopActivity at the notifications location and checks that tapping a row marks that
 * notification as read. The tab's query_params and the query given to updateBaseData are the same
 * JSON, so the list fragment built for the tab finds the seeded group under that query.
 */
package com.evvaren.instructionmanualapp.notifications

import androidx.recyclerview.widget.RecyclerView
import com.evvaren.instructionmanualapp.MultiTabFragment
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.TopActivity
import com.evvaren.instructionmanualapp.dataset.NotificationDataSet
import com.evvaren.instructionmanualapp.dataset.TopTabDataSet
import com.evvaren.instructionmanualapp.model.TopTab
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NotificationsTabTest {
    @Test
    fun theNotificationsLinkShowsTheTabListAndATappedRowIsRead() {
        val query = SafeJSONObject("""{"category":"all"}""")
        val tab = """{"type":"notifications","name":"notifications/all","label":"All","query_params":{"category":"all"}}"""
        // Replaces the tabs of the notifications location with the single tab built from the JSON.
        TopTabDataSet.updateTabItems(TopTabDataSet.TabLocation.NOTIFICATIONS, listOf(TopTab.from(SafeJSONObject(tab))))
        val dataSet = NotificationDataSet.dataSet()
        dataSet.updateBaseData(query, SafeJSONObject(
            """{"notifications":[{"id":5,"reader_id":9,"message":"Hello","status":"new"}],"fetched_at":"x"}"""), false)

        val intent = TopActivity.newIntentToOpenTabLocation(RuntimeEnvironment.getApplication(), TopTabDataSet.TabLocation.NOTIFICATIONS)
        val activity = Robolectric.buildActivity(TopActivity::class.java, intent).setup().get()
        // Runs the fragment transactions posted during setup, so the tab fragments exist.
        ShadowLooper.idleMainLooper()
        val tabs = activity.supportFragmentManager.findFragmentByTag("notifications") as MultiTabFragment
        // single() fails unless exactly one list fragment was created for the one tab.
        val list = tabs.childFragmentManager.fragments.filterIsInstance<NotificationListFragment>().single()
        val rows = list.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Robolectric lays nothing out by itself, so measuring and laying out at 1000 by 2000
        // makes the RecyclerView bind its rows and child 0 exist.
        rows.measure(0, 0)
        rows.layout(0, 0, 1000, 2000)

        // read() is checked before and after the tap on the same single notification.
        assertFalse(dataSet.read(dataSet.getNotificationGroup(query)!!.notifications.single()))
        (rows.getChildAt(0) as NotificationListItemView).performClick()
        assertTrue(dataSet.read(dataSet.getNotificationGroup(query)!!.notifications.single()))
    }
}
