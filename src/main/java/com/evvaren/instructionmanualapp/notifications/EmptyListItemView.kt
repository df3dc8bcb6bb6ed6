/*
 * RelativeLayout whose only constructor inflates the notifications_noentries layout into itself,
 * so each instance shows just that layout.
 */
package com.evvaren.instructionmanualapp.notifications

import android.content.Context
import android.view.LayoutInflater
import android.widget.RelativeLayout

import com.evvaren.instructionmanualapp.R

class EmptyListItemView : RelativeLayout {
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.notifications_noentries, this)
    }
}
