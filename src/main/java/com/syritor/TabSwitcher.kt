/*
 * Builds a full-screen overview of the browser's tabs: a header with a Done button, a scrolling
 * grid of cards, and a footer with buttons that open new tabs. The Cards adapter copies nothing;
 * each time it binds, it reads activity.tabs and activity.selected again. Because of that,
 * refresh() must be called after the tab list changes elsewhere. Tapping a card, Done or a new-tab
 * button acts on the activity and then calls done(). Closing a tab only rebinds the grid, so the
 * switcher stays open.
 */
package com.syritor

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.syritor.core.InternalPage

/**
 * The tab-switcher overview.
 *
 * Every tab is a card with a preview, a title, a description that names the tab's
 * context (private or not), an Unsaved-changes marker and a Close control, and every
 * action is a button carrying a text label.
 */
class TabSwitcher(
    private val activity: MainActivity,
    private val done: () -> Unit,
) {
    /**
     * The activity serves as the Context for every view built here and for the dp conversions.
     */
    private val context: Context = activity
    private val grid = GridView(context)
    private val adapter = Cards()

    val view: View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.parseColor("#F1F2F6"))
        // Being clickable, the root consumes taps on its empty areas, so they are not passed to
        // views behind it.
        isClickable = true
        tag = "tabSwitcher"

        // Header: the title and the one button that gets back to browsing.
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(20), dp(6), dp(8), dp(6))
                setBackgroundColor(Color.WHITE)
                addView(
                    TextView(context).apply {
                        text = "Tabs"
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                        setTypeface(Typeface.DEFAULT_BOLD)
                        setTextColor(context.getColor(R.color.cabin_ink))
                        isAccessibilityHeading = true
                    },
                    LinearLayout.LayoutParams(0, WRAP, 1f),
                )
                addView(
                    flatButton("Done", "switcherDone") { done() },
                    LinearLayout.LayoutParams(WRAP, WRAP),
                )
            },
            LinearLayout.LayoutParams(MATCH, WRAP),
        )

        // Fits as many 156dp columns as the width allows, then stretches them to fill it. For
        // example, 360dp minus 28dp of padding leaves 332dp. Three columns would need 492dp, so
        // two are used, and the 8dp left over widens each column to 160dp.
        grid.numColumns = GridView.AUTO_FIT
        grid.columnWidth = dp(156)
        grid.stretchMode = GridView.STRETCH_COLUMN_WIDTH
        grid.horizontalSpacing = dp(12)
        grid.verticalSpacing = dp(16)
        grid.setPadding(dp(14), dp(14), dp(14), dp(14))
        // With clipping off, cards can scroll into the 14dp padding instead of being cut off at
        // its edge.
        grid.clipToPadding = false
        // The grid's own highlight is hidden; the selected tab is shown by the card's thicker blue
        // edge and bold title instead.
        grid.selector = ColorDrawable(Color.TRANSPARENT)
        grid.tag = "tabGrid"
        grid.adapter = adapter
        // A zero height with weight 1 gives the grid all the height left between the header and
        // the footer.
        addView(grid, LinearLayout.LayoutParams(MATCH, 0, 1f))

        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(8), dp(12), dp(8))
                setBackgroundColor(Color.WHITE)
                // The private button is offered only where private tabs are available.
                if (activity.privateTabsAvailable) {
                    addView(
                        filledButton("New Private Tab", "switcherNewPrivateTab", filled = false) {
                            activity.newTab(private = true)
                            done()
                        },
                        LinearLayout.LayoutParams(0, WRAP, 1f).apply { marginEnd = dp(10) },
                    )
                }
                addView(
                    filledButton("New Tab", "switcherNewTab", filled = true) {
                        activity.newTab(private = false)
                        done()
                    },
                    LinearLayout.LayoutParams(0, WRAP, 1f),
                )
            },
            LinearLayout.LayoutParams(MATCH, WRAP),
        )
    }

    /**
     * Runs after view is built, so the grid already has its adapter. It scrolls so the selected
     * tab's card is in view when the switcher opens, and does nothing when no tab is selected.
     */
    init {
        val selected = activity.selected
        if (selected != null) grid.setSelection(activity.tabs.indexOf(selected))
    }

    /**
     * Converts with the display density and truncates the result. For example, dp(3) at a density
     * of 2.75 gives 8.25, which becomes 8 pixels.
     */
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), context.resources.displayMetrics).toInt()

    /** Rebinds the cards to the current tabs. */
    fun refresh() = adapter.notifyDataSetChanged()

    /**
     * This is a real Button in the borderless Material style, so it needs no ButtonRole delegate
     * to be announced as a button.
     */
    private fun flatButton(label: String, name: String, action: () -> Unit): Button =
        Button(context, null, 0, android.R.style.Widget_Material_Button_Borderless).apply {
            text = label
            tag = name
            isAllCaps = false
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(context.getColor(R.color.cabin_blue))
            setOnClickListener { action() }
        }

    /** A button with a text label, rather than a symbol. */
    private fun filledButton(label: String, name: String, filled: Boolean, action: () -> Unit): TextView =
        TextView(context).apply {
            text = label
            tag = name
            gravity = Gravity.CENTER
            minimumHeight = dp(48)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTypeface(Typeface.DEFAULT_BOLD)
            isClickable = true
            isFocusable = true
            contentDescription = label
            setTextColor(if (filled) Color.WHITE else context.getColor(R.color.cabin_blue))
            background = GradientDrawable().apply {
                // A 24dp radius is half of the 48dp minimum height, so at that height the ends are
                // fully round.
                cornerRadius = dp(24).toFloat()
                setColor(if (filled) context.getColor(R.color.cabin_blue) else Color.parseColor("#E3E5FB"))
            }
            // Inside the switcher the natural role is "button".
            accessibilityDelegate = ButtonRole
            setOnClickListener { action() }
        }

    /** TalkBack would otherwise describe these as ordinary text. */
    private object ButtonRole : View.AccessibilityDelegate() {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            // Reporting the class name of Button makes accessibility services announce the view
            // with the button role.
            info.className = Button::class.java.name
        }
    }

    /**
     * A card's preview area, always four thirds as tall as it is wide.
     */
    private class CardFrame(context: Context) : FrameLayout(context) {
        /**
         * Ignores the height that the parent offers. For example, a width of 440px forces an exact
         * height of 586px (586.67 truncated).
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(width * 4 / 3, MeasureSpec.EXACTLY))
        }
    }

    /**
     * Ignores convertView and builds a new card on every call. Item ids are plain positions, so
     * they shift when a tab is closed.
     */
    private inner class Cards : BaseAdapter() {
        override fun getCount(): Int = activity.tabs.size
        override fun getItem(position: Int): BrowserTab = activity.tabs[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val tab = activity.tabs[position]
            val display = tab.label
            // Uses an identity comparison, so only the exact tab object the activity holds as
            // selected counts.
            val isSelected = tab === activity.selected
            // A private tab whose detail is "Saved draft" shows "Private · Saved draft"; a tab
            // that is not private shows the detail unchanged.
            val kindPrefix = if (tab.isPrivate) "Private · " else ""
            val detailText = "$kindPrefix${display.detail}"
            return LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                tag = "tabCard"
                isClickable = true
                isFocusable = true
                // Joins everything into one spoken label, for example "Notes, Private · Saved
                // draft, unsaved changes, selected".
                contentDescription =
                    display.title + ", " + detailText +
                        (if (display.unsaved) ", unsaved changes" else "") +
                        (if (isSelected) ", selected" else "")
                accessibilityDelegate = ButtonRole
                // Selecting a tab leaves the switcher through done().
                setOnClickListener {
                    activity.select(tab)
                    done()
                }

                // The picture itself, on a framed card with its own background, edge
                // and corner radius.
                val frame = CardFrame(context).apply {
                    background = GradientDrawable().apply {
                        cornerRadius = dp(12).toFloat()
                        setColor(Color.WHITE)
                        // The selected card gets a 3dp blue edge; the others get a 1dp
                        // line-coloured edge.
                        setStroke(dp(if (isSelected) 3 else 1), context.getColor(
                            if (isSelected) R.color.cabin_blue else R.color.cabin_line))
                    }
                    // Clipping to the outline rounds the preview's corners along with the
                    // background. The 3dp padding matches the widest stroke, so the content never
                    // covers the edge.
                    clipToOutline = true
                    setPadding(dp(3), dp(3), dp(3), dp(3))
                }
                val preview = tab.preview
                // A recycled bitmap cannot be drawn, so one is treated as missing and the
                // placeholder label is shown.
                if (preview != null && !preview.isRecycled) {
                    frame.addView(
                        ImageView(context).apply {
                            setImageBitmap(preview)
                            // The image keeps its aspect ratio and is pinned to the top-left, so
                            // the top of the page is what shows in the tall frame.
                            scaleType = ImageView.ScaleType.FIT_START
                            tag = "tabPreview"
                            contentDescription = "Picture of the page"
                        },
                        FrameLayout.LayoutParams(MATCH, MATCH),
                    )
                } else {
                    // Without a picture, a label names the kind of page instead.
                    frame.addView(
                        TextView(context).apply {
                            // Private is checked first, so a private tab shows "Private tab"
                            // whatever page it holds.
                            text = when {
                                tab.isPrivate -> "Private tab"
                                tab.committedPage == InternalPage.EDITOR -> "Cabin editor"
                                tab.committedPage == InternalPage.NEWTAB -> "New Tab"
                                else -> "Web page"
                            }
                            gravity = Gravity.CENTER
                            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                            setTextColor(context.getColor(R.color.cabin_ink_3))
                            setBackgroundColor(Color.parseColor(if (tab.isPrivate) "#DDDFE8" else "#F7F8FB"))
                            tag = "tabPlaceholder"
                            contentDescription = "No picture of the page yet"
                        },
                        FrameLayout.LayoutParams(MATCH, MATCH),
                    )
                }
                // Added after the preview or placeholder, so the FrameLayout draws it on top in
                // the frame's top-end corner.
                frame.addView(
                    TextView(context).apply {
                        text = "✕"
                        gravity = Gravity.CENTER
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                        setTextColor(context.getColor(R.color.cabin_ink))
                        tag = "closeTab"
                        contentDescription = "Close ${display.title}"
                        isClickable = true
                        isFocusable = true
                        accessibilityDelegate = ButtonRole
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor(Color.parseColor("#EEFFFFFF"))
                            setStroke(dp(1), context.getColor(R.color.cabin_line))
                        }
                        // Closing does not call done(), so the switcher stays open. The adapter is
                        // notified because every later card moves down one position.
                        setOnClickListener {
                            activity.close(tab)
                            this@Cards.notifyDataSetChanged()
                        }
                    },
                    FrameLayout.LayoutParams(dp(40), dp(40), Gravity.TOP or Gravity.END).apply {
                        topMargin = dp(4)
                        marginEnd = dp(4)
                    },
                )
                // The width matches the column and CardFrame sets the height, so WRAP here has no
                // effect on the frame's size.
                addView(frame, LinearLayout.LayoutParams(MATCH, WRAP))

                addView(
                    TextView(context).apply {
                        text = display.title
                        tag = "tabTitle"
                        isSingleLine = true
                        // Ellipsizing in the middle keeps both the start and the end of a long
                        // title.
                        ellipsize = TextUtils.TruncateAt.MIDDLE
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                        setTypeface(if (isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
                        setTextColor(context.getColor(R.color.cabin_ink))
                        setPadding(dp(2), dp(6), dp(2), 0)
                    },
                    LinearLayout.LayoutParams(MATCH, WRAP),
                )
                // Text, not colour alone, for the context state.
                addView(
                    TextView(context).apply {
                        text = detailText
                        tag = "tabDetail"
                        isSingleLine = true
                        ellipsize = TextUtils.TruncateAt.MIDDLE
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                        setTextColor(context.getColor(R.color.cabin_ink_3))
                        setPadding(dp(2), dp(1), dp(2), 0)
                    },
                    LinearLayout.LayoutParams(MATCH, WRAP),
                )
                // The marker row exists only for tabs with unsaved changes, so those cards are one
                // line taller.
                if (display.unsaved) {
                    addView(
                        TextView(context).apply {
                            text = "Unsaved changes"
                            tag = "tabUnsaved"
                            isSingleLine = true
                            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                            setTypeface(Typeface.DEFAULT_BOLD)
                            setTextColor(Color.parseColor("#B45309"))
                            setPadding(dp(2), dp(1), dp(2), 0)
                        },
                        LinearLayout.LayoutParams(MATCH, WRAP),
                    )
                }
            }
        }
    }

    /**
     * Short names for the two layout sizes used throughout.
     */
    private companion object {
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    }
}
