/*
 * Pairs a ScrollView with a LinearLayout column, passed around as one value.
 */
package com.welrenor.watch.ui

import android.widget.LinearLayout
import android.widget.ScrollView

class Page(val scroll: ScrollView, val column: LinearLayout)
