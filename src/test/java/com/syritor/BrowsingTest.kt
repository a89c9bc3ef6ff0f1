/*
 * Drives the browser activity under Robolectric through its tagged views, its options menu and the
 * clients on the WebView shadow. The tests cover tabs, navigation, private profiles, pop-ups,
 * protection and files that other apps hand over. Each test gets a fresh Phone and reads its
 * activity and current tab. Views are found by tag on the window's decor view. Waits go through
 * phone.await, given an expression that stays null until the awaited state appears, so the checks
 * after a wait see a settled page.
 */
package com.syritor

import android.content.Intent
import android.os.Message
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import com.syritor.core.InternalPage
import com.syritor.core.ProtectionAddress
import com.syritor.core.ProtectionMode
import com.syritor.stubs.WebViewEngine
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrowsingTest {
    /**
     * JUnit builds a new instance for each test method, so each test has its own Phone and no
     * state carries over between tests.
     */
    private val phone = Phone()
    private val activity = phone.activity

    /**
     * Returns null when no view has the tag, which lets tests check that a view such as the tab
     * switcher has gone.
     */
    private fun <T : View> view(tag: String): T? = activity.window.decorView.findViewWithTag(tag)
    /**
     * The !! makes a missing view fail the test at once instead of skipping the click.
     */
    private fun click(tag: String) = view<View>(tag)!!.performClick()

    /**
     * Waits until the tab's protection page reports this exact URL. Without the wait, the
     * protection state a test reads could still belong to the new-tab page.
     */
    private fun visit(url: String): BrowserTab {
        val tab = phone.tab
        tab.openWebAddress(url)
        phone.await { tab.protectionPage?.takeIf { it.url == url } }
        return tab
    }

    @Test
    fun theAppStartsWithOneTabOnTheNewTabPage() {
        // The first committed page appears only after loading settles, so asserting before the
        // wait could see null.
        phone.await { phone.tab.committedPage }
        assertEquals(1, activity.tabs.size)
        assertEquals(InternalPage.NEWTAB, phone.tab.committedPage)
        assertEquals("New Tab", phone.tab.label.title)
        assertEquals("", view<EditText>("address")!!.text.toString())
    }

    @Test
    fun theAddressBarOpensAddressesAndSearchesAndRefusesTheRest() {
        val field = view<EditText>("address")!!
        field.setText("example.com/news")
        click("go")
        phone.await { phone.tab.addressBarText.takeIf { it == "https://example.com/news" } }
        assertEquals("https://example.com/news", field.text.toString())
        // A script address and a schemeless path each get their own refusal message, shown as a
        // toast.
        field.setText("javascript:alert(1)")
        click("go")
        assertEquals("That kind of address cannot be opened from here.", ShadowToast.getTextOfLatestToast())
        field.setText("/etc/passwd")
        click("go")
        assertEquals("Enter a web address beginning with http or https, or enter a search.", ShadowToast.getTextOfLatestToast())
        // Text with a space is treated as a search, and the space becomes +, so the address ends
        // in q=cabin+browser.
        field.setText("cabin browser")
        click("go")
        phone.await { phone.tab.addressBarText.takeIf { it.endsWith("search?q=cabin+browser") } }
        // Back is enabled because the tab now has two pages in its history.
        assertTrue(view<Button>("back")!!.isEnabled)
        click("back")
        phone.await { phone.tab.addressBarText.takeIf { it == "https://example.com/news" } }
        click("forward")
        phone.await { phone.tab.addressBarText.takeIf { it.endsWith("q=cabin+browser") } }
        // The shadow counts only explicit reload calls, so the navigations earlier in the test
        // leave the count at exactly 1.
        click("reload")
        assertEquals(1, shadowOf(phone.tab.webView).reloadInvocations)
    }

    @Test
    fun tabsAreOpenedSwitchedAndClosedInTheSwitcher() {
        val first = phone.tab
        click("tabs")
        // The switcher is built after the click, so the test waits for it.
        phone.await { view<View>("tabSwitcher") }
        click("switcherNewTab")
        assertEquals(2, activity.tabs.size)
        // Opening a tab from the switcher also closes the switcher and selects the new tab.
        assertNull(view<View>("tabSwitcher"))
        val second = phone.tab
        assertNotEquals(first, second)
        click("tabs")
        val cards = phone.await { view<View>("tabGrid") as android.widget.GridView }
        // A GridView creates no child cards until it is measured and laid out and the main looper
        // runs. Card 0, the first tab's card, exists only after these calls.
        cards.measure(0, 0)
        cards.layout(0, 0, 1000, 2000)
        phone.idle()
        cards.getChildAt(0).performClick()
        assertEquals(first, activity.selected)
        click("tabs")
        val grid = phone.await { view<View>("tabGrid") as android.widget.GridView }
        grid.layout(0, 0, 1000, 2000)
        phone.idle()
        // Closing the second card removes that tab and destroys its WebView, leaving only the
        // first tab.
        grid.getChildAt(1).findViewWithTag<View>("closeTab").performClick()
        assertEquals(listOf(first), activity.tabs)
        assertTrue(shadowOf(second.webView).wasDestroyCalled())
    }

    @Test
    fun privateTabsKeepTheirCookiesInAProfileOfTheirOwn() {
        // Menu item 2 opens a private tab, as the next assertion shows.
        shadowOf(activity).clickMenuItem(2)
        val tab = phone.tab
        assertTrue(tab.isPrivate)
        val profile = WebViewCompat.getProfile(tab.webView)
        // The private profile is not the default one, so a cookie set in it is absent from the
        // default CookieManager but readable from the profile.
        assertNotEquals("Default", profile.name)
        profile.cookieManager.setCookie("https://example.com", "secret=1")
        assertNull(android.webkit.CookieManager.getInstance().getCookie("https://example.com"))
        assertEquals("secret=1", profile.cookieManager.getCookie("https://example.com"))
        // Closing the tab also deletes its profile from the ProfileStore.
        activity.close(tab)
        assertFalse(profile.name in ProfileStore.getInstance().allProfileNames)
    }

    @Test
    fun aTabWhosePageProcessEndedIsOpenedAnew() {
        val tab = phone.tab
        // The detail reports a crash with renderer priority 0.
        val gone = object : android.webkit.RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true tells WebView the app handled the lost renderer. The app replaces the
        // tab: there is still one tab, but it is a different one, and the old WebView is
        // destroyed.
        assertTrue(shadowOf(tab.webView).webViewClient.onRenderProcessGone(tab.webView, gone))
        assertEquals(1, activity.tabs.size)
        assertNotEquals(tab, phone.tab)
        assertTrue(shadowOf(tab.webView).wasDestroyCalled())
        assertEquals("The page stopped working, so its tab was opened anew.", ShadowToast.getTextOfLatestToast())
        // The replacement tab loads its own first page.
        phone.await { phone.tab.committedPage }
    }

    @Test
    fun popUpsWithoutAGestureAreRefusedUnlessTheUserAllowsThem() {
        val tab = phone.tab
        val chrome = shadowOf(tab.webView).webChromeClient
        // The message carries a WebViewTransport, as WebView supplies for a new window. The
        // boolean result says whether a window was created.
        fun open(gesture: Boolean) = chrome.onCreateWindow(tab.webView, false, gesture, Message.obtain(android.os.Handler(android.os.Looper.getMainLooper())).apply { obj = tab.webView.WebViewTransport() })
        // Without a gesture the pop-up is refused with a toast. With a gesture it opens as a
        // second tab. After menu item 5, which clears blockPopups, a pop-up without a gesture
        // opens a third tab.
        assertFalse(open(false))
        assertEquals("Cabin blocked a pop-up window.", ShadowToast.getTextOfLatestToast())
        assertEquals(1, activity.tabs.size)
        assertTrue(open(true))
        assertEquals(2, activity.tabs.size)
        shadowOf(activity).clickMenuItem(5)
        assertTrue(open(false))
        assertEquals(3, activity.tabs.size)
    }

    @Test
    fun theProtectionControlTurnsASitesProtectionOffAndOn() {
        val tab = visit("https://news.example.com/")
        val shield = activity.findViewById<Button>(R.id.site_protection)!!
        // The resource id the left drawable was created from shows which shield icon is drawn.
        fun drawn() = shadowOf(shield.compoundDrawables[0]).createdFromResId
        assertEquals(R.drawable.site_shield, drawn())
        // The first click stores example.com, not news.example.com, as the exception, switches the
        // icon and label to Off, and reloads once. The second click removes the exception.
        shield.performClick()
        assertEquals(setOf("example.com"), tab.protection.profile.settings.exceptions)
        assertEquals(R.drawable.site_shield_off, drawn())
        assertEquals("Off", shield.text.toString())
        assertEquals(1, shadowOf(tab.webView).reloadInvocations)
        shield.performClick()
        assertEquals(emptySet<String>(), tab.protection.profile.settings.exceptions)
    }

    @Test
    fun adsAndTrackersAreBlockedBySiteAndModeAndCounted() {
        val tab = visit("https://news.example.com/")
        val ad = "https://pagead2.googlesyndication.com/pagead/js/adsbygoogle.js"
        // The ad script is answered with 403 and counted. The page's own script gets null, which
        // leaves it to load normally.
        assertEquals(403, WebViewEngine.request(tab.webView, ad, "script")!!.statusCode)
        assertNull(WebViewEngine.request(tab.webView, "https://news.example.com/app.js", "script"))
        assertEquals(1, tab.protection.count)
        // At full progress the protection button shows the count, here 1.
        shadowOf(tab.webView).webChromeClient.onProgressChanged(tab.webView, 100)
        assertEquals("1", view<Button>("protection")!!.text.toString())
        // With the mode Off the ad passes. After menu item 10 and a click on the site control, the
        // ad still passes.
        shadowOf(activity).clickMenuItem(12)
        assertEquals(ProtectionMode.Off, tab.protection.profile.settings.mode)
        assertNull(WebViewEngine.request(tab.webView, ad, "script"))
        shadowOf(activity).clickMenuItem(10)
        activity.findViewById<Button>(R.id.site_protection)!!.performClick()
        assertNull(WebViewEngine.request(tab.webView, ad, "script"))
    }

    @Test
    fun aggressiveProtectionHidesTheElementsTheListsName() {
        // Menu item 11 picks the mode that is stored as Aggressive.
        shadowOf(activity).clickMenuItem(11)
        val tab = visit("https://news.example.com/")
        // The selectors come from the shared engine for this host. The page's injected script is
        // found by the tab's style id and must contain them as a JSON array.
        val selectors = activity.protectionEngine.selectors(ProtectionAddress.parse("https://news.example.com/")!!)
        assertTrue(selectors.isNotEmpty())
        val script = phone.await { WebViewEngine.evaluated(tab.webView).firstOrNull { tab.styleId in it } }
        assertTrue(script.contains(JSONArray(selectors).toString()))
        // The chosen mode is saved in the cabin preferences under protection.mode.
        assertEquals("Aggressive", activity.getSharedPreferences("cabin", 0).getString("protection.mode", null))
    }

    @Test
    fun settingsAreKeptAsTheMenuChangesThem() {
        visit("https://news.example.com/")
        val shield = view<Button>("protection")!!
        shadowOf(activity).clickMenuItem(5)
        assertFalse(activity.blockPopups)
        // Daily use starts on. Menu item 6 turns it off, and that change lands later, so the test
        // waits for it.
        assertTrue(activity.measurement.measurement.dailyUse)
        shadowOf(activity).clickMenuItem(6)
        phone.await { (!activity.measurement.measurement.dailyUse).takeIf { it } }
        shadowOf(activity).clickMenuItem(12)
        assertEquals("Off", shield.text.toString())
        assertEquals(R.drawable.site_shield_off, shadowOf(shield.compoundDrawables[0]).createdFromResId)
        // A new Phone reads back the stored Off mode, showing the choice lasts beyond the
        // activity.
        assertEquals(ProtectionMode.Off, Phone().activity.protectionProfile(false).settings.mode)
    }

    @Test
    fun aFileAnotherAppHandsOverReachesTheEditor() {
        // phone.file returns an address for a file with these bytes. A second Phone launched with
        // a VIEW intent for that address opens the editor page.
        val handed = phone.file("notes.txt", "from another app".toByteArray())
        val other = Phone(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(handed)))
        other.await { (other.tab.committedPage == InternalPage.EDITOR).takeIf { it } }
        // The launched file comes back with its name and its bytes in Base64 under data.
        val opened = other.call("cabinFile.openLaunched")
        assertEquals("notes.txt", opened.getString("name"))
        assertEquals("ZnJvbSBhbm90aGVyIGFwcA==", opened.getString("data"))
        // A file the app refuses leaves the new-tab page in place and shows the refusal text for
        // the legacy-word kind. Eight zero bytes named .doc produce that kind here.
        val refused = Phone(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(phone.file("old.doc", ByteArray(8)))))
        refused.await { refused.tab.committedPage }
        assertEquals(InternalPage.NEWTAB, refused.tab.committedPage)
        assertEquals(MainActivity.refusalText("legacy-word"), ShadowToast.getTextOfLatestToast())
    }
}
