package app.fragments

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import app.alerts.ui.LanguageUtils
import app.alerts.ui.StreamUtils
import app.data.DataManagerProvider.BundleType
import app.data.DataManagerProvider
import app.aldavia.form.Tracker
import app.ui.bottomsheet.BaseFragment
import ch.admin.babs.alertswiss.R
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.io.FileInputStream
import java.net.URLConnection

class InfoFragment : BaseFragment(R.layout.fragment_info) {
    /**
     * Prefix of the bundle file names; it stays null for any unknown screenId, and then
     * loadContent loads nothing.
     */
    private var screenKey: String? = null
    /**
     * String resource for the toolbar title; it stays 0 unless onViewCreated recognises the
     * screenId.
     */
    private var titleRes: Int = 0
    /**
     * Assigned in onViewCreated before loadContent and loadHtml use it; touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var webview: WebView

    /**
     * File names are built from screenKey, so for "notruf" with a language of "de" it reads
     * "notrufHeader.html", "notruf_de.html" and then the footer. Any exception, such as a missing
     * file, is printed and the WebView stays empty.
     */
    private fun loadContent() {
        screenKey?.let {
            try {
                val language = LanguageUtils.getLanguage(context)
                val header = StreamUtils.readStreamToString(
                    DataManagerProvider.openBundleFile(
                        context,
                        BundleType.information,
                        it + "Header.html"
                    )
                )
                val content = StreamUtils.readStreamToString(
                    DataManagerProvider.openBundleFile(
                        context,
                        BundleType.information,
                        it + "_" + language + ".html"
                    )
                )

                // JavaScript runs, but file and content access is off, so page resources reach the
                // WebView only through the base URL chosen in loadHtml and the request
                // interception.
                webview.settings.apply {
                    javaScriptEnabled = true

                    allowFileAccessFromFileURLs = false
                    allowUniversalAccessFromFileURLs = false
                    allowFileAccess = false
                    allowContentAccess = false
                }

                // Only the imprint uses the Android footer, and its placeholder is filled
                // asynchronously, so loadHtml is called from the Firebase listeners and not here.
                if ("impressum" == it) {
                    val footer = StreamUtils.readStreamToString(
                        DataManagerProvider.openBundleFile(
                            context,
                            BundleType.information,
                            it + "FooterAndroid.html"
                        )
                    )
                    // Fetched on the calling thread, so the success listener only reads
                    // versionsString from it.
                    val dataManager = DataManagerProvider.getDataManager(context)
                    FirebaseMessaging.getInstance().token.addOnSuccessListener { pushToken ->
                        // only the last 7 characters of the push token are shown
                        val token = pushToken.substring(pushToken.length - 7)
                        // The placeholder becomes the token tail, the fixed app version and the
                        // data versions, joined by " / ".
                        val html = header + content + footer.replace(
                            "[PUSH-TOKEN]",
                            token + " / 2.13.0 / " + dataManager.versionsString()
                        )

                        loadHtml(html)

                    }.addOnFailureListener {
                        // If the token request fails, the error text fills the placeholder,
                        // falling back to an empty string when the exception has no message.
                        val html = header + content + footer.replace(
                            "[PUSH-TOKEN]",
                            it.localizedMessage ?: it.message ?: ""
                        )
                        loadHtml(html)
                    }
                } else {
                    val footer = StreamUtils.readStreamToString(
                        DataManagerProvider.openBundleFile(
                            context,
                            BundleType.information,
                            it + "Footer.html"
                        )
                    )

                    loadHtml(header + content + footer)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun onBackClicked(view: View) {
        requireFragmentManager().popBackStack()
    }

    /**
     * Returning true marks the share item as handled by this listener.
     */
    private fun onShareClicked(item: MenuItem): Boolean {
        shareApp()

        return true
    }

    private fun loadHtml(html: String) {
        val folder = DataManagerProvider.getBundleFolder(context, BundleType.information)
        if (folder != null) {
            webview.loadDataWithBaseURL("https://localhost", html, "text/html", "UTF-8", null)
        } else {
            webview.loadDataWithBaseURL(
                "file://" + "/android_asset/metadata/information" + "/",
                html,
                "text/html",
                "UTF-8",
                null
            )
        }
    }

    /**
     * Sends a plain-text ACTION_SEND with the app name as title and the app name followed by the
     * share URL as text.
     */
    private fun shareApp() {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name))
            putExtra(
                Intent.EXTRA_TEXT,
                getString(R.string.app_name) + " " + getString(R.string.Share_Url)
            )
            type = "text/plain"
        }

        startActivity(sendIntent)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        val screenId = getArgument<String>("screenId")

        // The argument "notfallnummern" loads files prefixed "notruf", so the argument value and
        // the file prefix differ.
        if ("impressum" == screenId) {
            screenKey = "impressum"
            titleRes = R.string.info_tab_imprint
            Tracker.trackScreen("Einstellungen/HilfeZurApp/Impressum")
        } else if ("notfallnummern" == screenId) {
            screenKey = "notruf"
            titleRes = R.string.homescreen_button_emergency
            Tracker.trackScreen("Einstellungen/HilfeZurApp/Notfallnummern")
        }

        toolbar.setTitle(titleRes)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black)
        toolbar.setNavigationContentDescription(R.string.accessibility_back)
        toolbar.setNavigationOnClickListener { onBackClicked(it) }

        // Only the imprint gets the share menu.
        if ("impressum" == screenKey) {
            toolbar.inflateMenu(R.menu.share)
            toolbar.setOnMenuItemClickListener { onShareClicked(it) }
        }

        // Must come before loadContent, which writes settings and HTML into this view.
        webview = findViewById(R.id.info_webview)

        loadContent()
        // Read once here; localResponse uses this captured value, not the current bundle state.
        val folder = DataManagerProvider.getBundleFolder(context, BundleType.information)
        webview.webViewClient = object : WebViewClient() {

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                val resourceResponse: WebResourceResponse?
                val uri = request.url.toString()
                if (uri.startsWith("https://localhost")) {
                    resourceResponse = localResponse(uri)
                } else {
                    resourceResponse = super.shouldInterceptRequest(view, request)
                }
                return resourceResponse
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                // "apache:" links open the licence dialog, and every other link is handed to an
                // outside app; a link no app handles (a tel: link on a tablet) does nothing.
                // Returning true stops the WebView from navigating itself.
                if ("apache" == uri.scheme) {
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("Apache Licence")
                        .setMessage(R.string.licence_apache)
                        .setPositiveButton(getString(android.R.string.ok), null)
                        .create().show()
                } else {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (e: ActivityNotFoundException) {
                    }
                }

                return true
            }

            // Pre-Lollipop entry point, with the same localhost mapping as the request-based
            // overload.
            @Deprecated("Deprecated in Java")
            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                return if (url.startsWith("https://localhost")) {
                    localResponse(url)
                } else {
                    super.shouldInterceptRequest(view, url)
                }
            }

            // Serves https://localhost URLs from the downloaded information bundle folder
            private fun localResponse(url: String): WebResourceResponse? {
                // Returning null lets the WebView handle the request itself.
                val bundleFolder = folder ?: return null
                val folderPath = bundleFolder.path
                val path = url.replace("https://localhost", folderPath)
                try {
                    val base = bundleFolder.canonicalFile
                    val target = File(path).canonicalFile
                    if (!target.path.startsWith(base.path + File.separator)) {
                        return null
                    }
                    val stream = FileInputStream(target)
                    // The MIME type is guessed from the file extension and is null for unknown
                    // extensions; the encoding is left null.
                    val mimeType = URLConnection.guessContentTypeFromName(path)
                    return WebResourceResponse(mimeType, null, stream)
                } catch (e: Exception) {
                    return null
                }
            }
        }
    }

    companion object {
        /**
         * The screen name is stored under "screenId" and read back in onViewCreated.
         */
        fun newInstance(screen: String) = InfoFragment().apply {
            arguments = bundleOf("screenId" to screen)
        }
    }
}
