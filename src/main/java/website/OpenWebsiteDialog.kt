/*
 * Offers to open a radio's website inside the dialog, then lets the same button close it again.
 * onCreateDialog builds the themed alert dialog, and onResume fills in the message and wires the
 * button to openWebsite. openWebsite shows a loading label, installs a WebViewClient, loads the
 * URL and swaps the button's listener to closeWebsite. The client keeps the pageFinished and
 * redirecting flags, so the button gets its close label only when a load ends with no redirect
 * pending. Closing pauses and destroys the WebView and deletes all WebStorage data, whether it
 * comes from the button or from the view being destroyed.
 */
package website

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.Window
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.seldefen.haitiradios.R
import timber.log.Timber
import app.settings.AppSettings

class OpenWebsiteDialog(private val radioName: String? = null, private val website: String? = null) : DialogFragment() {

    /**
     * Set once openWebsite finds the view; onResume checks it before wiring the open listener, and
     * closeWebsite resets it to null.
     */
    private var webView: WebView? = null
    private var redirecting = false
    /**
     * Starts true, so the first navigation after a completed load is not taken for a redirect.
     */
    private var pageFinished = true

    private var dialog: AlertDialog? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (website == null) {
            // the website is missing: close the dialog
            dismiss()
        }

        var theme = android.R.style.Theme_Material_Light_Dialog_Alert
        // Comparing with true treats a null value the same as dark mode being off.
        if (AppSettings.getInstance().darkModeEnabled.getValue() == true) {
            theme = R.style.AlertDialogCustom
        }

        val builder = AlertDialog.Builder(requireContext(), theme)

        val rootView = View.inflate(context, R.layout.dialog_open_website, null)

        builder.setView(rootView)
            .setNegativeButton(getString(R.string.cancel)) { di: DialogInterface, i: Int ->  di.dismiss() }

        dialog = builder.create()
        // Done before the dialog is shown, because a window feature must be requested before its
        // content is added.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        // The dialog was assigned from create() just above, so the assertion holds here.
        return dialog!!
    }

    override fun onResume() {
        super.onResume()
        Timber.v("Timber: openwebsitedialog: resuming dialog")

        // The lookups are made here rather than in onCreateDialog because an AlertDialog installs
        // its content only once it is shown, which happens before onResume.
        val messageWebsiteView: TextView? = dialog?.findViewById(R.id.tvOpenWebsiteMessage)
        messageWebsiteView?.text = getString(R.string.open_website_message, radioName)

        // Once the website is open, the button keeps its close listener.
        val openWebsiteButton: TextView? = dialog?.findViewById(R.id.bOpenWebsite)
        if (webView == null) openWebsiteButton?.setOnClickListener { v ->
            try {
                openWebsite()
            } catch (e: Exception) {
                Timber.e("Timber: OpenWebsiteDialog: could not open website: $e")
            }
        }
    }

    private fun openWebsite() {
        // Only URLs beginning with "http" are loaded (this covers "https"); otherwise the click
        // does nothing.
        if (website == null || !website.startsWith("http")) {
            return
        }

        val localWebView: WebView = dialog?.findViewById(R.id.wvRadioWebsite) ?: return
        webView = localWebView

        val bOpenWebsite: Button = dialog?.findViewById(R.id.bOpenWebsite) ?: return

        // Returns true only when the loading label is missing from the layout, and in that case
        // nothing is loaded.
        val busy = this.showLoadingState(website, bOpenWebsite)
        if (busy) { return }

        localWebView.visibility = View.VISIBLE
        localWebView.settings.javaScriptEnabled = true
        setupWebViewClient(bOpenWebsite, localWebView)

        localWebView.loadUrl(website)

        // now that webview is visible, change the listener of bOpenWebsite so it closes the webview
        setCloseListener(bOpenWebsite)
    }

    private fun showLoadingState(website: String, bOpenWebsite: Button): Boolean {
        val loadingView: TextView = dialog?.findViewById(R.id.tvLoadingProgress) ?: return true
        loadingView.text = getString(R.string.loading_website, truncateUrl(website))
        loadingView.visibility = View.VISIBLE
        bOpenWebsite.text = getString(R.string.loading)
        return false
    }

    private fun setupWebViewClient(bOpenWebsite: Button, localWebView: WebView) {
        localWebView.webViewClient = object : WebViewClient() {
            // This also fires at the end of each redirected load; such a finish only clears the
            // flag and leaves the label at "loading". The isAdded check keeps getString from being
            // called on a fragment that has been detached.
            override fun onPageFinished(view: WebView, url: String) {
                try {
                    if (!this@OpenWebsiteDialog.isRedirecting()) {
                        // only if the page is fully loaded and there is no more redirection
                        this@OpenWebsiteDialog.setPageFinished(true)

                        if (this@OpenWebsiteDialog.isAdded)
                            bOpenWebsite.text = this@OpenWebsiteDialog.getString(R.string.close_website)
                    } else {
                        this@OpenWebsiteDialog.setRedirecting(false)
                    }
                } catch (e: Exception) {
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                this@OpenWebsiteDialog.setPageFinished(false)
            }

            // Every navigation is loaded in this same WebView and reported as handled. A
            // navigation that arrives while a page is still loading is marked as a redirect, so
            // the next onPageFinished is skipped.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (!this@OpenWebsiteDialog.isPageFinished()) {
                    //this is a redirection
                    this@OpenWebsiteDialog.setRedirecting(true)
                }

                this@OpenWebsiteDialog.setPageFinished(false)

                view.loadUrl(request.url.toString())

                return true
            }
        }
    }

    /**
     * A URL of 80 characters yields its first 50; one of 50 characters or fewer is returned
     * unchanged.
     */
    private fun truncateUrl(website: String): String {
        if (website.length < 51)
            return website

        return website.substring(0, 50)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Tears the WebView down even when the dialog goes away without the close button being
        // pressed.
        closeWebsite()
    }

    private fun closeWebsite() {
        try {
            Timber.v("Timber: website: trying to close")

            // Pausing comes first, so the page stops its activity before storage is deleted and
            // the view is destroyed.
            this.webView?.onPause()

            // clear all web storage data
            WebStorage.getInstance().deleteAllData()

            this.webView?.destroy()

            // Cleared so later calls through webView do nothing on the destroyed view.
            this.webView = null

            this.dismiss()
        } catch (e: Exception) {
            Timber.v("Timber: website: error: %s", e.message)
        }
    }

    private fun setCloseListener(bOpenWebsite: Button) {
        // the button now closes the website
        bOpenWebsite.setOnClickListener {
            this.closeWebsite()
        }
    }

    /**
     * These accessors are read and written by the WebViewClient through this@OpenWebsiteDialog.
     */
    fun setPageFinished(pageFinished: Boolean) {
        this.pageFinished = pageFinished
    }

    fun isPageFinished(): Boolean {
        return pageFinished
    }

    fun setRedirecting(redirecting: Boolean) {
        this.redirecting = redirecting
    }

    fun isRedirecting(): Boolean {
        return redirecting
    }

    companion object
}
