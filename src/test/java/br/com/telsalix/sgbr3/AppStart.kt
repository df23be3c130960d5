/*
 * Runs the app under Robolectric and drives it from a text script. AppStart.run starts the
 * StartHost session, builds a ScreenDriver from the app's launcher intent, prints the screen, and
 * then plays each script line, printing after each one. ScreenDriver keeps the started activities
 * as a stack of controllers. After every action, settle runs the main looper and calls follow,
 * which opens newly started activities, asks StartHost to answer or grant some of them, and pops
 * finishing activities while passing their results down. The print method reports the screen and
 * also any toasts, notifications and printer output new since its last call.
 */
package br.com.telsalix.sgbr3

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

/**
 * The start: runs the app in its host. Not part of the normal test run (surefire leaves out AppStart*); README:
 *   mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dport=8089 -Dscript=<file>
 * Starts the server stand-in on 127.0.0.1, does the host's part for the device apps, launches the manifest's
 * launcher activity under MainController, then plays the script (one action a line) and prints the screen after each.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun run() {
        // Without a -Dport property, port 8089 is used.
        val port = System.getProperty("port", "8089").toInt()
        val session = StartHost.start(port)
        println("server stand-in on 127.0.0.1:${session.port()}")
        val app = RuntimeEnvironment.getApplication()
        // The app's own launcher intent. The !! fails at once if the manifest declares no launcher
        // activity.
        val driver = ScreenDriver(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        driver.print()
        // Without a -Dscript property, the list is empty: only the first screen is printed before
        // the session stops.
        val script = System.getProperty("script")?.let { File(it).readLines() } ?: emptyList()
        try {
            // Lines are trimmed first, then blank lines and lines starting with # are skipped.
            for (line in script.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                println("> $line")
                driver.act(line)
                driver.print()
            }
        } finally {
            session.stop()
        }
    }
}

/** Plays user actions on the activities the app starts, following each one and handing results back. */
class ScreenDriver(launch: Intent) {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Controllers in start order. The last one is the activity on screen.
     */
    private val stack = ArrayList<ActivityController<out Activity>>()
    /**
     * Maps each activity opened for a result to its start intent and request code, so its result
     * can be delivered when it finishes.
     */
    private val requests = HashMap<Activity, Pair<Intent, Int>>()
    /**
     * The print method reports only what changed since its previous call: the last toast text, how
     * many notifications have been printed, and how many items each printer had.
     */
    private var lastToast: String? = null
    private var notificationsShown = 0
    /**
     * Starts from the counts at construction, so output printed before the driver existed is not
     * reported.
     */
    private var printersShown = StartHost.printers().mapValues { it.value.size }

    init {
        // The request code -1 marks the launch as not for a result.
        open(launch, -1)
        settle()
    }

    val current: Activity get() = stack.last().get()

    fun act(line: String) {
        // Split into at most three parts, so the text for "type" and "dialogtype" may contain
        // spaces. arg is everything after the first space; for example, "clicktext Save changes"
        // gives "Save changes".
        val words = line.split(" ", limit = 3)
        val arg = line.substringAfter(" ", "").trim()
        when (words[0]) {
            "type" -> (find(words[1]) as EditText).setText(words.getOrElse(2) { "" })
            // the keyboard's Enter on a field
            "enter" -> find(words[1]).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            // the n-th edit field of the open dialog (from 1), for the dialogs' fields that have no id
            "dialogtype" -> dialogField(words[1].toInt()).setText(words.getOrElse(2) { "" })
            // the camera's part of the scanner: the decoded code handed to the scan screen
            "scan" -> (current as ZXingScannerView.ResultHandler).handleResult(Result(arg, null, null, BarcodeFormat.QR_CODE))
            "click" -> find(words[1]).performClick()
            "clicktext" -> clickOn(findText(arg) ?: error("no view shows '$arg'"))
            "item" -> item(find(words[1]), words[2].toInt())
            "menu" -> menu(idOf(words[1]))
            "dialog" -> dialogButton(arg)
            "back" -> current.onBackPressed()
            "wait" -> settle(arg.toLong())
            "shot" -> shot(File(arg))
            "screen" -> {}
            else -> error("unknown action: $line")
        }
        // Each action is followed by a settle, so the activities and dialogs it causes are on
        // screen before print runs.
        settle()
    }

    private fun open(intent: Intent, requestCode: Int) {
        // An explicit component names the class; otherwise the package manager resolves the
        // intent. When neither gives a class, the intent targets another app and is only logged.
        val cls = intent.component?.className
            ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
        if (cls == null) {
            println("(started outside the app: $intent)")
            return
        }
        // setup runs the new activity through create, start and resume, so it is on screen before
        // it joins the stack.
        val controller = Robolectric.buildActivity(Class.forName(cls) as Class<out Activity>, intent).setup()
        // an activity started over another is not its task's root, so back finishes it
        if (stack.isNotEmpty()) shadowOf(controller.get()).setIsTaskRoot(false)
        // Only starts with a request code of 0 or more are recorded for a result.
        if (requestCode >= 0) requests[controller.get()] = intent to requestCode
        stack.add(controller)
    }

    /** Lets the main looper run while background work (server calls, devices) finishes, then follows the app. */
    fun settle(ms: Long = 600) {
        // settle(600) loops for at least 600 ms in 20 ms steps. If a SpotsDialog is still showing
        // after that, it keeps looping until the dialog closes or 20.6 s have passed.
        val end = System.currentTimeMillis() + ms
        // and, past that, while the app shows its waiting dialog (a server call under way), up to 20 s more
        val limit = end + 20_000
        do {
            // the app's delayed posts run as the host's clock moves on with real time
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            follow()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end || (dialog() is dmax.dialog.SpotsDialog && System.currentTimeMillis() < limit))
        // A last idle runs whatever is due at that moment, before the final follow.
        shadowOf(Looper.getMainLooper()).idle()
        follow()
    }

    /**
     * Repeats until a pass changes nothing, because opening or finishing an activity can start or
     * finish others.
     */
    private fun follow() {
        var changed = true
        while (changed) {
            changed = false
            val top = current
            val forResult = shadowOf(top).nextStartedActivityForResult
            // an activity's start is logged in both lists: take it from the second too, or it opens twice
            if (forResult != null && shadowOf(app).peekNextStartedActivity()?.filterEquals(forResult.intent) == true) shadowOf(app).nextStartedActivity
            val started = forResult
                ?: shadowOf(app).nextStartedActivity?.let { ShadowActivity.IntentForResult(it, -1) }
            if (started != null) {
                // StartHost.grant is checked first; if it declines and answer gives a pair, that
                // pair is delivered to the top activity as its result code and data, and nothing
                // is opened. Otherwise the activity is opened inside the app.
                val hosted = StartHost.answer(started.intent)
                when {
                    StartHost.grant(top, started) -> {}
                    hosted != null -> shadowOf(top).receiveResult(started.intent, hosted.first, hosted.second)
                    else -> open(started.intent, started.requestCode)
                }
                changed = true
            }
            // Works on a snapshot, since the loop removes controllers from the stack.
            val finishing = stack.filter { it.get().isFinishing }
            for (c in finishing) {
                // The stack's bottom activity is never removed, so current always has an activity.
                if (stack.size == 1) break
                val wasTop = c === stack.last()
                stack.remove(c)
                val child = c.get()
                // The result, taken from the finished activity's shadow, goes to the activity that
                // is now last in the stack.
                requests.remove(child)?.let { (intent, _) ->
                    val parent = stack.last().get()
                    shadowOf(parent).receiveResult(intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
                }
                c.pause().stop().destroy()
                // When the removed activity was on top, the one it covered is restarted and
                // resumed. Removing a covered activity leaves the top untouched.
                if (wasTop) stack.last().restart().resume()
                changed = true
            }
        }
    }

    /**
     * The most recent dialog, and only while it is still showing.
     */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * The dialog comes first, so its views are found before those of the activity beneath it.
     */
    private fun roots(): List<View> = listOfNotNull(dialog()?.window?.decorView, current.window.decorView)

    private fun idOf(name: String): Int {
        val res = app.resources
        // App ids are tried first, then framework ids. getIdentifier returns 0 when a name is
        // unknown.
        return res.getIdentifier(name, "id", app.packageName).takeIf { it != 0 }
            ?: res.getIdentifier(name, "id", "android").takeIf { it != 0 }
            ?: error("no id named $name")
    }

    private fun find(name: String): View {
        val id = idOf(name)
        // a view shown first: hidden fragments may hold views with the same id
        fun shown(v: View): View? = when {
            !v.isShown -> null
            v.id == id -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { shown(v.getChildAt(it)) }
            else -> null
        }
        // Falls back to findViewById, which can return a view that is not shown, and fails only
        // when no root holds the id at all.
        return roots().firstNotNullOfOrNull { shown(it) } ?: roots().firstNotNullOfOrNull { it.findViewById<View>(id) }
            ?: error("no view $name on screen")
    }

    private fun findText(text: String): View? {
        fun search(v: View): View? {
            if (v.visibility != View.VISIBLE) return null
            // Matches the whole trimmed text exactly, with case counted. Views that are not
            // VISIBLE are skipped together with their children.
            if (v is TextView && v.text.toString().trim() == text) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) search(v.getChildAt(i))?.let { return it }
            return null
        }
        return roots().firstNotNullOfOrNull { search(it) }
    }

    private fun dialogField(n: Int): EditText {
        val fields = ArrayList<EditText>()
        fun search(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is EditText) fields.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) search(v.getChildAt(i))
        }
        search(dialog()?.window?.decorView ?: error("no dialog is open"))
        // Fields are counted from 1 in tree order, among visible EditTexts only.
        return fields.getOrNull(n - 1) ?: error("the dialog has no edit field $n")
    }

    private fun clickOn(view: View) {
        var v: View = view
        while (true) {
            val parent = v.parent
            // A text inside a list row becomes an item click on the enclosing AdapterView, at that
            // row's position.
            if (parent is AdapterView<*>) {
                val pos = parent.getPositionForView(v)
                parent.performItemClick(v, pos, parent.getItemIdAtPosition(pos))
                return
            }
            // Otherwise it climbs to the first clickable ancestor; if none is clickable, it clicks
            // the topmost view reached.
            if (v.isClickable || parent !is View) break
            v = parent
        }
        v.performClick()
    }

    private fun item(list: View, position: Int) {
        when (list) {
            is Spinner -> list.setSelection(position)
            is AdapterView<*> -> {
                @Suppress("UNCHECKED_CAST")
                val adapter = (list as AdapterView<android.widget.Adapter>).adapter
                // The row view is built fresh from the adapter, so an item click works even for
                // rows not laid out on screen.
                list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position))
            }
            is RecyclerView -> {
                list.scrollToPosition(position)
                // The list is measured at least 720 by 1280 pixels, which is the configured w360dp
                // by h640dp at xhdpi's scale of 2. This makes the list bind rows even when it was
                // never laid out.
                list.measure(View.MeasureSpec.makeMeasureSpec(list.width.coerceAtLeast(720), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.height.coerceAtLeast(1280), View.MeasureSpec.EXACTLY))
                list.layout(list.left, list.top, list.left + list.measuredWidth, list.top + list.measuredHeight)
                // Fails if the row at this position is still not bound after the scroll and
                // layout.
                val holder = list.findViewHolderForAdapterPosition(position) ?: error("no row $position")
                holder.itemView.performClick()
            }
            else -> error("${list.javaClass.simpleName} is no list")
        }
    }

    private fun menu(id: Int) {
        fun bottom(v: View): BottomNavigationView? = when {
            v is BottomNavigationView && v.menu.findItem(id) != null -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { bottom(v.getChildAt(it)) }
            else -> null
        }
        val nav = bottom(current.window.decorView)
        // A bottom navigation view that holds the item gets it selected; otherwise the item is
        // clicked in the activity's options menu.
        if (nav != null) nav.selectedItemId = id else shadowOf(current).clickMenuItem(id)
    }

    private fun dialogButton(text: String) {
        val d = dialog() ?: error("no dialog is open")
        if (d is androidx.appcompat.app.AlertDialog || d is android.app.AlertDialog) {
            // These are BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL. The label comparison
            // ignores case.
            for (which in intArrayOf(-1, -2, -3)) {
                val b = (d as? androidx.appcompat.app.AlertDialog)?.getButton(which)
                    ?: (d as? android.app.AlertDialog)?.getButton(which)
                if (b != null && b.visibility == View.VISIBLE && b.text.toString().equals(text, true)) {
                    b.performClick()
                    return
                }
            }
        }
        // Dialogs that are not AlertDialogs, or labels that match no button, fall back to an exact
        // text search over the dialog and then the activity.
        clickOn(findText(text) ?: error("the dialog has no '$text'"))
    }

    private fun shot(file: File) {
        val root = current.window.decorView
        // The bitmap has the activity window's size, at least 1 by 1 pixel.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        dialog()?.window?.decorView?.let { d ->
            val canvas = Canvas(bitmap)
            // The dialog is drawn over the activity, centred by half of each size difference.
            canvas.translate(((root.width - d.width) / 2).toFloat(), ((root.height - d.height) / 2).toFloat())
            d.draw(canvas)
        }
        file.absoluteFile.parentFile?.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(screen written to $file)")
    }

    fun print() {
        println("== ${current.javaClass.simpleName}  ${current.title ?: ""}")
        dump(current.window.decorView, 1)
        dialog()?.let { println("-- dialog"); dump(it.window!!.decorView, 1) }
        val toast = ShadowToast.getTextOfLatestToast()
        // A toast is printed only when its text differs from the last toast printed, so the same
        // text shown twice in a row appears once.
        if (toast != null && toast != lastToast) println("-- toast: $toast")
        lastToast = toast
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        for (n in notifications.drop(notificationsShown))
            println("-- notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        notificationsShown = notifications.size
        val printers = StartHost.printers()
        for ((printer, printed) in printers) {
            // Only the items added since the last print are counted, and only the newest is
            // described: a Bitmap by its size, anything else by its trimmed text.
            val more = printed.size - (printersShown[printer] ?: 0)
            if (more <= 0) continue
            val last = printed.last()
            val what = if (last is Bitmap) "image ${last.width}x${last.height}" else last.toString().trim()
            println("-- printed on the $printer: $more more, the last: $what")
        }
        printersShown = printers.mapValues { it.value.size }
    }

    private fun dump(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        // getResourceEntryName throws for ids that are not resources, so such views print "-" in
        // place of a name.
        val id = if (v.id != View.NO_ID) runCatching { app.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = when (v) {
            is EditText -> "[${v.text}]" + (if (v.text.isEmpty() && v.hint != null) " (${v.hint})" else "")
            is TextView -> v.text?.toString()?.takeIf { it.isNotEmpty() }
            else -> null
        }
        // Prints views that have text, and leaf views that have an id. Invisible views and their
        // subtrees were skipped above. An EditText shows its text in brackets, and its hint when
        // the text is empty.
        if (text != null || (id != null && v !is ViewGroup)) println("  ".repeat(depth) + "${v.javaClass.simpleName} ${id ?: "-"} ${text ?: ""}".trimEnd())
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }
}
