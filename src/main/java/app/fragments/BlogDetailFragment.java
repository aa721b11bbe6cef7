package app.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import app.alerts.ui.ActionBarUtils;
import app.alerts.ui.BundleBuilder;
import app.alerts.ui.ImageBlur;
import app.alerts.ui.ViewUtils;
import loader.CallbackTaskBuilder;
import app.image.ImageBinder;
import app.image.ImageLoadTask;
import loader.LoadListener;
import loader.RequestHandle;
import app.aldavia.form.BlogUrls;
import app.aldavia.form.Tracker;
import http.RemoteRequest;
import app.ui.bottomsheet.BaseFragment;

import alerts.RemoteObjectLoader;

import ch.admin.babs.alertswiss.R;
import ch.admin.babs.alertswiss.model.BlogDetail;
import ch.admin.babs.alertswiss.view.ImageScrollView;

/**
 * Fragment shows a blog detail with an HTML content and headering image. The image is scrollable and displays
 * a preview of the blog.
 */
public class BlogDetailFragment extends BaseFragment {
	private ImageView toolbarImagePreview;
	private ImageView toolbarImage;
	private View toolbarImageFrame;
	private RequestHandle<BlogDetail> blogRequest;
	private ImageLoadTask imageRequest;
	private Toolbar mainToolbar;
	private Toolbar overlayToolbar;

	public BlogDetailFragment() {
		super(R.layout.fragment_blog_detail);
	}

	/**
	 * Fade in the image to the blog detail view and update the height of the image when there is no preview image.
	 */
	private void fadeInImage(final Bitmap bitmap, LoadListener signal) {
		// Fades in over 200 ms, starting fully transparent.
		toolbarImage.setAlpha(0f);
		toolbarImage.animate().alpha(1f).setDuration(200);

		/* update the height of the image (no preview image) */
		final byte[] previewImage = getArgument("previewimage");
		// With a preview, onViewCreated has already sized the header from the preview bitmap.
		// Without one, the loaded image's dimensions set it here.
		if (previewImage == null) {
			updateImageHeight(bitmap.getWidth(), bitmap.getHeight());
		}
	}

	/**
	 * Share the given blog detail via sharing intent.
	 */
	private boolean shareBlogDetail(BlogDetail blogDetail, MenuItem item) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, blogDetail.getTitle() + "\n" + blogDetail.getPostUrl());
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
		return true;
	}

	private void onRetryClicked(View view) {
		// Retry reloads using the same id taken from the arguments.
		loadBlogDetail(this.<String>getArgument("blogpostid"));
	}

	/**
	 * Each call replaces blogRequest with a new request and cancel signal. The loading view stays
	 * visible until onDetailLoaded or showLoadingError hides it.
	 */
	private void loadBlogDetail(String blogpostId) {
		String detailUrl = BlogUrls.detailUrl(blogpostId);
		RemoteRequest request = new RemoteRequest(detailUrl);
		blogRequest = new RemoteObjectLoader<>(getContext(), request, BlogDetail.class);
		blogRequest.setSignal(new LoadListener.CancelSignal());
		findViewById(R.id.blog_detail_loading).setVisibility(View.VISIBLE);
		new CallbackTaskBuilder<BlogDetail>()
				.onSuccess(this::onDetailLoaded)
				.onError(this::onLoadFailed)
				.setRunOnMain(true)
				.execute(blogRequest);
	}

	/**
	 * previewimage may be null. The header height is then taken from the full image once it loads.
	 */
	public static BlogDetailFragment newInstance(String blogpostId, String blogposttitle, byte[] previewimage) {
		final BlogDetailFragment fragment = new BlogDetailFragment();
		fragment.setArguments(new BundleBuilder()
				.putString("blogpostid", blogpostId)
				.putString("blogposttitle", blogposttitle)
				.putByteArray("previewimage", previewimage)
				.getBundle());
		return fragment;
	}

	/**
	 * Show the loaded blog detail: including header image, image preview and content (HTML)
	 * @param blogDetail The BlogDetail to show
	 */
	private void showDetail(BlogDetail blogDetail) {
		// Results can arrive after the fragment is detached; in that case nothing is shown.
		if (!isAdded()) {
			return;
		}

		String imageUrl = blogDetail.getImageUrl();

		if (imageUrl != null && !imageUrl.isEmpty()) {
			RemoteRequest request = new RemoteRequest(imageUrl);
			imageRequest = new ImageLoadTask(request);
			imageRequest.setSignal(new LoadListener.CancelSignal());
			new ImageBinder<Bitmap>()
					.onLoaded(this::fadeInImage)
					.bind(imageRequest, toolbarImage);

		} else {
			// With no image, the frame is gone, so the scroll listener never fades the toolbar in.
			// It is therefore made fully opaque here.
			toolbarImageFrame.setVisibility(View.GONE);
			findViewById(R.id.news_image_description).setVisibility(View.GONE);
			findViewById(R.id.main_toolbar_frame).setAlpha(1f);

		}
		WebView view = findViewById(R.id.content_webview);
		view.getSettings().setJavaScriptEnabled(true);
		// The post URL serves as base URL, so relative links and resources in the HTML resolve
		// against it.
		view.loadDataWithBaseURL(blogDetail.getPostUrl(), blogDetail.getContent(), "text/html", "UTF-8", null);

		setupMenu(blogDetail);
		Tracker.trackScreen("Blog/Detail/" + blogDetail.getTitle());
	}

	private void setupMenu(BlogDetail blogDetail) {
		// Both toolbars share the same handler. It is set only once the detail has loaded, so menu
		// clicks before that do nothing.
		mainToolbar.setOnMenuItemClickListener(item -> shareBlogDetail(blogDetail, item));
		overlayToolbar.setOnMenuItemClickListener(item -> shareBlogDetail(blogDetail, item));
	}

	private void showLoadingError() {
		if (!isAdded()) {
			return;
		}

		findViewById(R.id.blog_detail_loading).setVisibility(View.GONE);
		ConfirmationDialogFragment.newInstance(
				getString(R.string.dialog_loading_error_title),
				getString(R.string.dialog_loading_error_msg),
				null,
				getString(R.string.dialog_retry),
				this::onRetryClicked,
				null
		).showDialog(getFragmentManager(), null);
	}

	private void updateImageHeight(int constraintWidth, int imageHeight) {
		// scale the image to the content width, limited to half of the screen height
		int minImageHeight = Math.min(
				getActivity().findViewById(android.R.id.content).getWidth() * imageHeight / constraintWidth,
				getResources().getDisplayMetrics().heightPixels / 2
		);
		ViewUtils.setHeight(findViewById(R.id.toolbar_image_frame), minImageHeight);
		int actionBarHeight = ActionBarUtils.getActionBarHeight(getContext());
		// The description area is the header height minus the action bar height.
		ViewUtils.setHeight(findViewById(R.id.news_image_description), minImageHeight - actionBarHeight);
	}



	private void onDetailLoaded(BlogDetail blogDetail, LoadListener signal) {
		showDetail(blogDetail);
		// The loading view may already be gone, hence the null check.
		View viewToDisappear = findViewById(R.id.blog_detail_loading);
		if (viewToDisappear != null) {
			viewToDisappear.setVisibility(View.GONE);
		}
	}

	private void onLoadFailed(Exception e) {
		showLoadingError();
		e.printStackTrace();
	}

	@Override
	public void onDestroyView() {
		// Cancels pending loads so their callbacks do not touch a destroyed view. Either request
		// is null if it was never started.
		if (blogRequest != null) {
			blogRequest.getSignal().cancel();
		}
		if (imageRequest != null) {
			imageRequest.getSignal().cancel();
		}
		super.onDestroyView();
	}

	private void onOverlayBackClicked(View ignore) {
		getFragmentManager().popBackStack();
	}

	private void onBackClicked(View ignore) {
		getFragmentManager().popBackStack();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		overlayToolbar = findViewById(R.id.image_overlay_toolbar);
		overlayToolbar.inflateMenu(R.menu.blog_detail_menu);
		overlayToolbar.setNavigationIcon(R.drawable.baseline_arrow_back_24);
		overlayToolbar.setNavigationOnClickListener(this::onOverlayBackClicked);

		mainToolbar = findViewById(R.id.main_toolbar);
		mainToolbar.inflateMenu(R.menu.blog_detail_transparent_menu);
		mainToolbar.setTitle(this.<String>getArgument("blogposttitle"));
		mainToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black);
		mainToolbar.setNavigationContentDescription(R.string.accessibility_back);
		mainToolbar.setNavigationOnClickListener(this::onBackClicked);

		View mainToolbarFrame = findViewById(R.id.main_toolbar_frame);

		toolbarImageFrame = findViewById(R.id.toolbar_image_frame);
		toolbarImage = findViewById(R.id.toolbar_image);
		toolbarImagePreview = findViewById(R.id.toolbar_image_preview);

		FrameLayout contentFrame = findViewById(R.id.news_srollframe_detail);
		ImageScrollView scrollFrame = findViewById(R.id.news_scrollframe);

		scrollFrame.setMainContainer(contentFrame);
		scrollFrame.setOnScrollChangeListener(new ImageScrollView.OnScrollChangeListener() {

			final float alpha0Position = getResources().getDimension(R.dimen.detail_toolbar_alpha_0_pos);
			final float alpha1Position = getResources().getDimension(R.dimen.detail_toolbar_alpha_1_pos);

			@Override
			public void onScrollChanged(View view, int x, int y, int oldX, int oldY) {
				if (toolbarImageFrame.getVisibility() == View.VISIBLE) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbarImageFrame.getLayoutParams();
					// Parallax: the image moves at half the scroll speed. For example, y = 100
					// gives a top margin of -50.
					params.topMargin = -y / 2;
					toolbarImageFrame.setLayoutParams(params);
					// Linear ramp clamped to 0..1. Example: alpha0 = 100, alpha1 = 300, y = 200
					// gives alpha 0.5.
					float mainToolbarAlpha = Math.max(0f, Math.min((y - alpha0Position) / (alpha1Position - alpha0Position), 1f));
					mainToolbarFrame.setAlpha(mainToolbarAlpha);
				}
			}
		});

		final byte[] previewImage = getArgument("previewimage");
		if (previewImage != null) {
			// The preview is blurred and sizes the header at once, before the full image arrives.
			Bitmap bitmap = BitmapFactory.decodeByteArray(previewImage, 0, previewImage.length);
			toolbarImagePreview.setImageBitmap(new ImageBlur().blur(getContext(), bitmap, 1f));
			updateImageHeight(bitmap.getWidth(), bitmap.getHeight());
		}

		final String blogpostId = this.<String>getArgument("blogpostid");
		loadBlogDetail(blogpostId);
	}
}
