/*
 * Shows blog posts fetched from a remote blog URL in a single-column list with pull-to-refresh.
 * Each load cancels the signal of the previous loader and hands a fresh one to the new loader.
 * Results are delivered on the main thread to onBlogLoaded or onBlogLoadFailed, and both paths
 * stop the refresh spinner. Tapping a post replaces the top-level fragment with
 * BlogDetailFragment, and a failed load offers a retry dialog that starts the load again.
 */
package app.fragments

import android.os.Bundle
import android.util.Base64
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapters.NewsAdapter
import app.alerts.ui.FragmentTransitions
import app.alerts.ui.ViewUtils
import app.aldavia.form.BlogUrls
import app.aldavia.form.Tracker
import app.ui.bottomsheet.BaseFragment
import alerts.RemoteObjectLoader
import ch.admin.babs.alertswiss.R
import ch.admin.babs.alertswiss.shared.blog.BlogOverviewModel
import ch.admin.babs.alertswiss.shared.blog.BlogRequestModel
import com.google.android.material.appbar.CollapsingToolbarLayout
import loader.CallbackTaskBuilder
import loader.LoadListener
import loader.RequestHandle
import http.RemoteRequest

class NewsFragment : BaseFragment(R.layout.fragment_news) {
    private lateinit var newsOverview: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Replaced on every load; the old instance is cancelled first, so the previous loader holds a
     * signal that is already cancelled.
     */
    private var canceller = LoadListener.CancelSignal()

    companion object {
        @JvmStatic
        fun newInstance(): NewsFragment {
            return NewsFragment()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        newsOverview = findViewById(R.id.news_recycler_view)

        swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.news_swipe_refresh).apply {
            setOnRefreshListener {
                onRefresh()
            }
            setColorSchemeColors(
                ResourcesCompat.getColor(resources, R.color.main_color_info, null)
            )
            // The spinner starts on because loadBlogPosts runs at the end of onViewCreated.
            isRefreshing = true
        }

        findViewById<Toolbar>(R.id.toolbar).apply {
            setTitle(R.string.tab_title_news)
        }

        val toolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        with(ViewUtils) { toolbarLayout.updateScrimTrigger() }


        loadBlogPosts()
        Tracker.trackScreen("Blog/Uebersicht")
    }

    private fun onRetryClicked(view: View) {
        loadBlogPosts()
    }

    private fun onRefresh() {
        loadBlogPosts()
    }


    private fun loadBlogPosts() {
        // Cancelling before creating the new signal makes the outstanding loader's signal the
        // cancelled one, not the new one.
        canceller.cancel()
        val blogUrl = BlogUrls.getBlogUrl(context)
        val remoteRequest = RemoteRequest(blogUrl)
        canceller = LoadListener.CancelSignal()

        // The loader is built with caching enabled and with the current signal.
        val requestHandle: RequestHandle<BlogRequestModel> = RemoteObjectLoader(requireContext(), remoteRequest, BlogRequestModel::class.java)
            .setUseCache(true)
            .setSignal(canceller)

        // With setRunOnMain(true), both callbacks may touch views directly.
        CallbackTaskBuilder<BlogRequestModel>()
            .setRunOnMain(true)
            .onSuccess { result: BlogRequestModel, listener -> onBlogLoaded(result, listener) }
            .onError { e: Exception -> onBlogLoadFailed(e) }
            .execute(requestHandle)
    }

    private fun onBlogLoaded(blogRequestModel: BlogRequestModel, listener: LoadListener<*>?) {
        showPosts(blogRequestModel.blogPosts)
        swipeRefreshLayout.isRefreshing = false
    }

    private fun onBlogLoadFailed(e: Exception) {
        showLoadingError()
        e.printStackTrace()
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * The callback can arrive after the fragment is detached; then no views are touched. Each call
     * builds a new layout manager and adapter with the full list.
     */
    private fun showPosts(blogPosts: ArrayList<BlogOverviewModel>) {
        if (!isAdded) {
            return
        }

        newsOverview.layoutManager = GridLayoutManager(context, 1)
        val adapter = NewsAdapter(requireContext())
        adapter.setOnItemClick { openBlogPost(it) }
        adapter.setItems(blogPosts)

        newsOverview.adapter = adapter
    }

    private fun openBlogPost(blogOverviewModel: BlogOverviewModel) {
        // The preview is a Base64 string decoded to bytes for the detail screen; a null preview
        // stays null.
        val previewImage = blogOverviewModel.previewImage?.let { Base64.decode(it, Base64.DEFAULT) }

        FragmentTransitions.replaceWithTransition(
            getTopLevelFragment(),
            BlogDetailFragment.newInstance(
                blogOverviewModel.blogPostId,
                blogOverviewModel.title,
                previewImage
            ),
            FragmentTransitions.TransitionType.SLIDE
        )

    }

    /**
     * Skipped when the fragment is detached; the dialog's retry button calls loadBlogPosts again.
     */
    private fun showLoadingError() {
        if (!isAdded) {
            return
        }

        ConfirmationDialogFragment.newInstance(
            getString(R.string.dialog_loading_error_title),
            getString(R.string.dialog_loading_error_msg),
            null,
            getString(R.string.dialog_retry),
            { onRetryClicked(it) },
            null).showDialog(fragmentManager, null)
    }
}
