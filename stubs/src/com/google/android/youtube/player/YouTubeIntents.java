// Stand-in for YouTubeIntents of the YouTube Android Player API (com.google.android.youtube.player,
// a jar no registry serves): builds the intent that plays a video in the YouTube app.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeIntents {
    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    private YouTubeIntents() {
    }

    /**
     * Whether an installed YouTube app takes the intent of createPlayVideoIntentWithOptions.
     */
    public static boolean canResolvePlayVideoIntentWithOptions(Context context) {
        Intent intent = createPlayVideoIntentWithOptions(context, "", false, false);
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Plays the video in the YouTube app, full screen if asked, closing the player at its end if
     * asked.
     */
    public static Intent createPlayVideoIntentWithOptions(Context context, String videoId,
            boolean fullscreen, boolean finishOnEnd) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + videoId))
                .setPackage(YOUTUBE_PACKAGE)
                .putExtra("force_fullscreen", fullscreen)
                .putExtra("finish_on_ended", finishOnEnd);
    }
}
