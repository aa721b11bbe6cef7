/*
 * Binds blog overview posts to news cards in a RecyclerView. setItems replaces the whole list and
 * redraws every row. onBindViewHolder fills in the date, title and thumbnail, then wires a tap to
 * whatever listener setOnItemClick last stored. Because the click lambda reads the listener field
 * when the tap happens, a listener set after binding still applies to rows already on screen.
 */
package app.adapters

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.alerts.ui.DateFormatter
import app.image.ImageBinder
import app.image.ImageLoadTask
import ch.admin.babs.alertswiss.R
import ch.admin.babs.alertswiss.shared.blog.BlogOverviewModel
import http.RemoteRequest

/**
 * Cards of the news list: date, title and thumbnail (loaded from its URL) of each blog post; a tap
 * hands the post to the click listener.
 */
class NewsAdapter(private val context: Context) : RecyclerView.Adapter<NewsAdapter.ViewHolder>() {

    private var items: List<BlogOverviewModel> = emptyList()
    /**
     * The no-op default keeps taps harmless until a listener is set.
     */
    private var onItemClick: (BlogOverviewModel) -> Unit = {}

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val date: TextView = view.findViewById(R.id.news_date)
        val title: TextView = view.findViewById(R.id.news_title)
        val image: ImageView = view.findViewById(R.id.news_image)
    }

    fun setOnItemClick(listener: (BlogOverviewModel) -> Unit) {
        onItemClick = listener
    }

    fun setItems(posts: ArrayList<BlogOverviewModel>) {
        items = posts
        // The list is swapped as a whole with no diff, so every row is rebound.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_blog_overview_card, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val post = items[position]
        // The date is formatted for the language named by the "language" string resource.
        holder.date.text = DateFormatter.formatDate(post.published, context.getString(R.string.language))
        holder.title.text = post.title
        // A recycled row may still hold another post's picture. Clearing it first means a post
        // without thumbnailUrl shows no image, and a post with one shows none until its own image
        // loads.
        holder.image.setImageBitmap(null)
        post.thumbnailUrl?.let { ImageBinder<Bitmap>().bind(ImageLoadTask(RemoteRequest(it)), holder.image) }
        holder.itemView.setOnClickListener { onItemClick(post) }
    }
}
