/*
 * Debug settings screen built from groups supplied by SettingsBaseActivity. A master switch stores
 * SettingData.debugMode and calls refresh. refresh re-reads every value from SettingData and shows
 * the article, report-content and network-scan groups only while debug mode is on. The date item
 * opens DateSelectActivity for a result, and onActivityResult saves the picked date as
 * curationListDate. The switches are created unchecked; their real state comes from refresh, which
 * onResume runs after onCreate has assigned every lateinit view.
 */
package com.evvaren.instructionmanualapp.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.DateSelectActivity
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.networkscan.NetworkScanActivity

class DebugModeActivity: SettingsBaseActivity() {
	/**
	 * These views are assigned in onCreate and read by refresh, so refresh must not run before
	 * onCreate finishes.
	 */
	private lateinit var debugSwitchView: SwitchView
	private lateinit var articleGroupView: GroupView
	private lateinit var reportContentGroupView: GroupView
	private lateinit var networkScanGroupView: GroupView
	private lateinit var itemDateView: ItemView
	private lateinit var itemNetworkScan: ItemView
	private lateinit var itemReportContentSwitchView: SwitchView
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		setTitle(getString(R.string.title_debug_mode), false)
		
		addSpacer()
		// Each run block keeps its `item` local and stores the group it creates in a field for
		// later visibility changes.
		run {
			val item = addGroup()
			// Turning debug mode on or off calls refresh so the dependent groups appear or
			// disappear at once.
			debugSwitchView = item.addSwitch(getString(R.string.debug_mode_item_valid), false) { _, isChecked ->
				SettingData.sharedInstance().debugMode = isChecked
				refresh()
			}
		}
		run {
			val item = addGroup(getString(R.string.debug_mode_item_article_title))
			// The empty detail text is replaced with the stored date by refresh.
			itemDateView = item.addItem(getString(R.string.debug_mode_item_current_date),
					"") {
				val title = getString(R.string.title_dataselect)
				val curationListDate = SettingData.sharedInstance().curationListDate
				// The stored date, which may be null, is passed so the picker opens on it.
				val intent = DateSelectActivity.newIntent(this@DebugModeActivity,
						title, date = curationListDate)
				startActivityForResult(intent, REQCODE_DATE_SELECT_CURRENT_DATE)
			}
			articleGroupView = item
		}
		run {
			val item = addGroup(getString(R.string.debug_mode_item_report_content_title))
			// This switch does not call refresh, because toggling it changes no other view.
			itemReportContentSwitchView = item.addSwitch(getString(R.string.debug_mode_item_valid), false) { _, isChecked ->
				SettingData.sharedInstance().reportContentEnabled = isChecked
			}
			reportContentGroupView = item
		}
		run {
			val item = addGroup(getString(R.string.debug_mode_item_network_scan_title))
			itemNetworkScan = item.addItem(getString(R.string.debug_mode_item_network_scan)) {
				onNetworkScanPageClicked()
			}
			networkScanGroupView = item
		}
	}
	
	private fun refresh() {
		val debugMode = SettingData.sharedInstance().debugMode
		debugSwitchView.setChecked(debugMode)
		val curationListDate = SettingData.sharedInstance().curationListDate
		// With no stored date, the item shows empty text.
		val currentDatestr = curationListDate?.toDateString() ?: ""
		itemDateView.text = currentDatestr
		itemReportContentSwitchView.setChecked(SettingData.sharedInstance().reportContentEnabled)

		// GONE, not INVISIBLE, so hidden groups take no space in the list.
		articleGroupView.setVisibility(if (debugMode) View.VISIBLE else View.GONE)
		reportContentGroupView.setVisibility(if (debugMode) View.VISIBLE else View.GONE)
		networkScanGroupView.setVisibility(if (debugMode) View.VISIBLE else View.GONE)
	}

	override fun onResume() {
		super.onResume()
		refresh()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// A cancelled pick or a missing result intent leaves the stored date unchanged.
		if (requestCode == REQCODE_DATE_SELECT_CURRENT_DATE && resultCode == Activity.RESULT_OK && data != null) {
			val result = DateSelectActivity.getResult(data)
			SettingData.sharedInstance().curationListDate = result.date
			refresh()
		}
	}

	private fun onNetworkScanPageClicked() {
		val intent = NetworkScanActivity.newIntent(this@DebugModeActivity)
		startActivity(intent)
	}
	
	companion object {
		/**
		 * Lets onActivityResult pick out the date-picker result from any other result.
		 */
		private const val REQCODE_DATE_SELECT_CURRENT_DATE = 1
		
		fun newIntent(context: Context): Intent {
			val intent = Intent(context, DebugModeActivity::class.java)
			return intent
		}
	}
}
