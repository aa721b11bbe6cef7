/*
 * Builds a detail screen for one danger, shown either as a page inside a dialog or as a normal
 * back-stack screen. newInstance stores the danger and the dialog flag as arguments, and
 * onViewCreated reads them back to fill the toolbar, picture, texts and the lists of examples,
 * behaviour steps, links and media. Pictures and the general behaviour list come from bundled
 * danger files, while blog posts are fetched remotely by loadBlogPosts and added later through
 * onBlogPostsLoaded and showBlogPosts. Link taps go through openLink, blog card taps replace this
 * fragment via openBlogPost, and the navigation icon either pops the back stack or dismisses the
 * parent dialog.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import alerts.RemoteObjectLoader;

import app.alerts.ui.BundleBuilder;
import app.alerts.ui.DateFormatter;
import app.alerts.ui.LanguageUtils;
import app.alerts.ui.ViewUtils;

import app.data.DataManagerProvider;

import app.aldavia.form.BlogUrls;
import app.aldavia.form.Tracker;

import app.ui.bottomsheet.BaseFragment;

import ch.admin.babs.alertswiss.R;
import ch.admin.babs.alertswiss.model.Gefahr;
import ch.admin.babs.alertswiss.shared.blog.BlogOverviewModel;
import ch.admin.babs.alertswiss.shared.blog.BlogRequestModel;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import app.image.ImageBinder;
import loader.CallbackTaskBuilder;
import app.image.ImageLoadTask;
import loader.LoadListener;

import http.RemoteRequest;

import com.google.gson.Gson;

/**
 * Requires the "danger" argument to be set, so instances should be created through newInstance
 * rather than the bare constructor.
 */
public class DangerDetailFragment extends BaseFragment {

    /**
     * Copied from the "dialog" argument in onViewCreated; it picks the close or back navigation
     * icon and whether the view gets a fixed height.
     */
    private boolean isDialog;
    private Toolbar toolbar;
    private ImageView toolbarImage;

    /**
     * The layout id passed to the base class is the view this fragment inflates; onViewCreated
     * expects all the ids it looks up to exist in it.
     */
    public DangerDetailFragment() {
        super(R.layout.fragment_gefahren_detail);
    }

    /**
     * The danger is stored as a Serializable under "danger" and the flag under "dialog";
     * onViewCreated reads these exact keys back.
     */
    public static DangerDetailFragment newInstance(Gefahr gefahr, boolean isDialog) {
        DangerDetailFragment fragment = new DangerDetailFragment();
        fragment.setArguments(new BundleBuilder()
                .putSerializable("danger", gefahr)
                .putBoolean("dialog", isDialog)
                .getBundle());
        return fragment;
    }

    /**
     * Builds one listener per link so each row or thumbnail opens its own URL through openLink.
     */
    private View.OnClickListener linkClickListener(String link) {
        return (view) -> openLink(link, view);
    }

    /**
     * Appends one card per post to the blog container, with date, title, optional thumbnail and a
     * tap handler that opens the full post.
     */
    private void showBlogPosts(ArrayList<BlogOverviewModel> models) {
        // Returns early when the fragment is not attached, because the code below needs getView,
        // getActivity and getString.
        if (!isAdded()) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        ViewGroup linkContainer = getView().findViewById(R.id.gefahren_detail_blog);
        for (final BlogOverviewModel model : models) {
            View view = inflater.inflate(R.layout.item_blog_overview_card, linkContainer, false);

            TextView date = view.findViewById(R.id.news_date);
            date.setText(DateFormatter.formatDate(model.getPublished(), getString(R.string.language)));

            TextView title = view.findViewById(R.id.news_title);
            title.setText(model.getTitle());

            ImageView image = view.findViewById(R.id.news_image);
            // Clears any bitmap before a thumbnail is bound; when the post has no thumbnail URL
            // the image simply stays empty.
            image.setImageBitmap(null);
            if (model.getThumbnailUrl() != null) {
                RemoteRequest request = new RemoteRequest(model.getThumbnailUrl());

                ImageLoadTask loader = new ImageLoadTask(request);
                new ImageBinder<Drawable>().bind(loader, image);
            }

            view.setOnClickListener((v) -> openBlogPost(model, v));
            linkContainer.addView(view);
        }

        // An empty list adds no cards, so the blog heading is hidden instead of standing above an
        // empty section.
        if (models.size() == 0) {
            getView().findViewById(R.id.gefahren_detail_blog_title).setVisibility(View.GONE);
        }
    }

    /**
     * Replaces this fragment in its own container, found through getId, and adds the change to the
     * back stack under "gefahrenDetail", so pressing back returns to this detail screen.
     */
    private void openBlogPost(BlogOverviewModel model, View view) {
        Fragment fragment = BlogDetailFragment.newInstance(model.getBlogPostId(), model.getTitle(), null);
        getFragmentManager().beginTransaction()
                .replace(getId(), fragment)
                .addToBackStack("gefahrenDetail")
                .commit();
    }

    /**
     * Reads the current visibility to decide the direction: a visible container becomes GONE with
     * the close and fade-out animations, a hidden one becomes VISIBLE with the open and fade-in
     * animations.
     */
    private static void toggleDropdown(View container, View arrow, View view) {
        boolean visible = container.getVisibility() == View.VISIBLE;
        container.setVisibility(visible?View.GONE:View.VISIBLE);
        arrow.startAnimation(visible? AnimationUtils.loadAnimation(arrow.getContext(), R.anim.dropdown_arrow_close) :AnimationUtils.loadAnimation(arrow.getContext(), R.anim.dropdown_arrow_open));
        container.startAnimation(visible? AnimationUtils.loadAnimation(arrow.getContext(), R.anim.dropdown_fadeout) :AnimationUtils.loadAnimation(arrow.getContext(), R.anim.dropdown_fadein));
    }

    /**
     * The same handle view toggles the container each time it is tapped, with the arrow animated
     * to match the new state.
     */
    private static void bindDropdownToggle(View handle, View arrow, View container) {
        handle.setOnClickListener((v) -> toggleDropdown(container, arrow, v));
    }

    private void onBackClicked(View view) {
        getFragmentManager().popBackStack();
    }

    /**
     * Only wired up when isDialog is true, and it then relies on the parent fragment being a
     * DialogFragment; allowing state loss lets the dismiss go through even after state has been
     * saved.
     */
    private void onCloseClicked(View view) {
        ((DialogFragment) getParentFragment()).dismissAllowingStateLoss();
    }

    /**
     * Success callback for loadBlogPosts; the listener argument is not used and only the post list
     * is passed on.
     */
    private void onBlogPostsLoaded(BlogRequestModel result, LoadListener listener) {
        showBlogPosts(result.getBlogPosts());
    }

    private static void printError(Exception error) {
        error.printStackTrace();
    }

    private void openLink(String url, View view) {
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            url = "http://" + url;
        }

        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browse);
    }

    /**
     * Resolves the blog URL for the danger's blog parameter, loads it as a BlogRequestModel and
     * routes success to onBlogPostsLoaded; on error only the stack trace is printed and the blog
     * section keeps no cards.
     */
    private void loadBlogPosts(int blogParam) {
        Context context = getContext();
        String blogUrl = BlogUrls.getUrl(context, blogParam);

        RemoteRequest request = new RemoteRequest(blogUrl);
        RemoteObjectLoader<BlogRequestModel> loader = new RemoteObjectLoader<>(context, request, BlogRequestModel.class);

        new CallbackTaskBuilder<BlogRequestModel>()
                .onSuccess(this::onBlogPostsLoaded)
                .onError(DangerDetailFragment::printError)
                .execute(loader);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Falls back to false, the back-arrow mode, when the "dialog" argument is absent.
        isDialog = getArgumentOr("dialog", false);

        toolbar = findViewById(R.id.toolbar);
        if (isDialog) {
            toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
            toolbar.setNavigationOnClickListener(this::onCloseClicked);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black);
            toolbar.setNavigationOnClickListener(this::onBackClicked);
        }
        toolbar.setNavigationContentDescription(R.string.accessibility_back);

        CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        // Zero is passed here, whereas the preparedness screen passes the tab bar height.
        ViewUtils.updateScrimTrigger(collapsingToolbar, 0.0d);
        toolbarImage = findViewById(R.id.toolbar_image);

        if (isDialog) {
            ViewGroup.LayoutParams layoutParams = getView().getLayoutParams();
            // Converts 800 dp to pixels with the screen density; at a density of 2.0 the dialog
            // content becomes 1600 px tall.
            layoutParams.height = (int) (800 * getResources().getDisplayMetrics().density);
            getView().setLayoutParams(layoutParams);
        }

        // The argument was stored by newInstance; without it the calls below would fail on the
        // null danger.
        Gefahr gefahr = (Gefahr) getArguments().getSerializable("danger");

        toolbar.setTitle(gefahr.title);
        // The header picture is read from the bundled danger files; on an IOException the trace is
        // printed and the header image stays unset, while the rest of the screen is still built.
        try (InputStream pictureStream = DataManagerProvider.openBundleFile(getContext(), DataManagerProvider.BundleType.dangers, gefahr.imgUrl)) {
            Drawable picture = Drawable.createFromStream(pictureStream, null);
            toolbarImage.setImageDrawable(picture);
        } catch (IOException e) {
            e.printStackTrace();
        }

        ((TextView) findViewById(R.id.gefahren_detail_zopyright)).setText(gefahr.copyright);
        ((TextView) findViewById(R.id.gefahren_detail_about)).setText(gefahr.about);
        ((TextView) findViewById(R.id.gefahren_detail_meaning)).setText(gefahr.meaning);


        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup example_container = findViewById(R.id.gefahren_detail_examples);
        // Each example becomes one tappable row that opens its link through openLink.
        for (Gefahr.Link example : gefahr.examples) {
            View link = inflater.inflate(R.layout.gefahren_detail_link, example_container, false);
            TextView button = link.findViewById(R.id.gefahren_detail_link_button);
            button.setText(example.text);
            link.setOnClickListener(linkClickListener(example.link));
            example_container.addView(link);
        }
        // With no examples, a message is shown in place of the list rather than hiding the
        // section.
        if (gefahr.examples.length == 0) {
            TextView no_examples_message = findViewById(R.id.gefahren_detail_no_examples);
            no_examples_message.setVisibility(View.VISIBLE);
            no_examples_message.setText(R.string.gefahren_no_examples);
        }


        ViewGroup behaviour_group = findViewById(R.id.gefahren_detail_behaviour);
        // Numbers the steps "1.", "2.", "3." and so on as the rows are added.
        int counter = 1;
        for (String behaviour : gefahr.behavior) {
            View link = inflater.inflate(R.layout.gefahren_detail_behaviour, behaviour_group, false);
            ((TextView) link.findViewById(R.id.gefahren_detail_behaviour_number)).setText((counter++) + ".");
            ((TextView) link.findViewById(R.id.gefahren_detail_behaviour_text)).setText(behaviour);
            behaviour_group.addView(link);
        }

        ViewGroup behaviour_group_general = findViewById(R.id.gefahren_detail_behaviourgeneral);

        View generalDropdown = findViewById(R.id.gefahren_detail_behaviourgeneral_dd);
        ImageView arrow = generalDropdown.findViewById(R.id.gefahren_detail_behaviourgeneral_arrow);
        // Tints the dropdown arrow with the info colour using SRC_IN, so only the arrow's shape
        // takes the colour.
        arrow.setColorFilter(getResources().getColor(R.color.main_color_info), PorterDuff.Mode.SRC_IN);

        String language = LanguageUtils.getLanguage(getContext());
        String[] behaviours;
        // The file name depends on the app language, for example "gen_behaviour.de.json" when the
        // language is "de"; unlike the picture loads, a read failure here is rethrown and stops
        // the view setup.
        try (InputStream generalBehaviours = DataManagerProvider.openBundleFile(getContext(), DataManagerProvider.BundleType.dangers, "gen_behaviour." + language + ".json")) {
            behaviours = new Gson().fromJson(new InputStreamReader(generalBehaviours, "UTF-8"), String[].class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Reset so the general list starts again at "1." instead of continuing after the danger's
        // own steps.
        counter = 1;
        for (String behaviour : behaviours) {
            View link = inflater.inflate(R.layout.gefahren_detail_behaviour, behaviour_group_general, false);
            ((TextView) link.findViewById(R.id.gefahren_detail_behaviour_number)).setText((counter++) + ".");
            ((TextView) link.findViewById(R.id.gefahren_detail_behaviour_text)).setText(behaviour);
            behaviour_group_general.addView(link);
        }
        // The general behaviour list collapses and expands when its dropdown header is tapped.
        bindDropdownToggle(
                findViewById(R.id.gefahren_detail_behaviourgeneral_dd),
                findViewById(R.id.gefahren_detail_behaviourgeneral_arrow),
                behaviour_group_general
        );


        ViewGroup link_container = findViewById(R.id.gefahren_detail_links);
        for (Gefahr.Link link : gefahr.links) {
            View linkView = inflater.inflate(R.layout.gefahren_detail_link, link_container, false);
            ((TextView) linkView.findViewById(R.id.gefahren_detail_link_button)).setText(link.text);
            linkView.setOnClickListener(linkClickListener(link.link));
            link_container.addView(linkView);
        }
        // With no links, the heading is hidden so no empty section shows.
        if (gefahr.links.length == 0) {
            findViewById(R.id.gefahren_detail_links_title).setVisibility(View.GONE);
        }

        ViewGroup media_container = findViewById(R.id.gefahren_detail_media);
        for (Gefahr.Link link : gefahr.media) {
            View mediaView = inflater.inflate(R.layout.gefahren_detail_media, media_container, false);
            mediaView.setOnClickListener(linkClickListener(link.link));
            ImageView thumbnail = mediaView.findViewById(R.id.gefahren_detail_media_thumbnail);
            // On an IOException the thumbnail stays empty but the media row is still added with
            // its text and link.
            try (InputStream thumbnailStream = DataManagerProvider.openBundleFile(getContext(), DataManagerProvider.BundleType.dangers, link.imgUrl)) {
                Drawable pic = Drawable.createFromStream(thumbnailStream, null);
                thumbnail.setImageDrawable(pic);
            } catch (IOException e) {
                e.printStackTrace();
            }
            ((TextView) mediaView.findViewById(R.id.gefahren_detail_media_text)).setText(link.text);
            media_container.addView(mediaView);
        }
        if (gefahr.media.length == 0) {
            findViewById(R.id.gefahren_detail_media_title).setVisibility(View.GONE);
        }


        // Started last, after the static content, because its cards are appended once the remote
        // result arrives.
        loadBlogPosts(gefahr.blogParameter);

        // The screen name carries the danger title, for example a danger titled "Flood" is tracked
        // as "Vorsorge/GefahrenDetail/Flood".
        Tracker.trackScreen("Vorsorge/GefahrenDetail/" + gefahr.title);
    }
}
