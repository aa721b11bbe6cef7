/*
 * Loads the overview feed, fetches each CAP file the CapManager still wants, and hands them to the
 * manager. It then posts the resulting statistics and builds a StatusMessage in the device
 * language. load must run before getCacheTimestamp or isLoading, because both read the overview
 * loader that load creates. The heartbeat carried in the overview decides between the normal
 * message and an outage message stamped with the heartbeat time.
 */
package alerts;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import ch.admin.babs.alertswiss.R;
import ch.admin.babs.alertswiss.model.StatusMessage;
import ch.admin.babs.alertswiss.shared.cap.CapManager;
import ch.admin.babs.alertswiss.shared.cap.CapUpdateResult;
import ch.admin.babs.alertswiss.shared.cap.CapUpdateResultType;
import ch.admin.babs.alertswiss.shared.cap.CapXml;
import ch.admin.babs.alertswiss.shared.cap.HeartbeatResult;
import ch.admin.babs.alertswiss.shared.models.MeldungRequestModel;
import ch.admin.babs.alertswiss.shared.models.MeldungenRequestModel;

import app.data.CapManagerProvider;

import errors.CoroutineSuspension;

import http.RemoteRequest;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import loader.CachedFileLoader;
import loader.LoadListener;

import app.alerts.ui.LanguageUtils;
import app.alerts.ui.StreamUtils;

public class StatusMessageLoader implements LoadListener<StatusMessage> {
    private final Context context;
    private RemoteObjectLoader<MeldungenRequestModel> overviewLoader;

    public StatusMessageLoader(Context context) {
        this.context = context;
    }

    /**
     * SHA-256 of the URL bytes in the platform charset, Base64 URL_SAFE | NO_WRAP | NO_PADDING, so
     * a 32-byte digest gives 43 characters. '-' is then replaced with '_'.
     */
    public static String hashUrl(String url) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(url.getBytes());
            // Both '-' and '_' end up as '_' in the key.
            return Base64.encodeToString(messageDigest.digest(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING).replace("-", "_");
        } catch (NoSuchAlgorithmException unused) {
            // Java platforms are required to provide SHA-256, so this branch is not expected to
            // run.
            throw new UnsupportedOperationException("what the heck man..");
        }
    }

    public long getCacheTimestamp() {
        // Returns 0 when no cached overview file exists, otherwise the file's modification time in
        // milliseconds.
        return this.overviewLoader.getFile().exists() ? this.overviewLoader.getFile().lastModified() : 0L;
    }

    @Override
    public StatusMessage load() throws IOException, CoroutineSuspension {
        CapManager capManager = CapManagerProvider.getCapManager(this.context);
        // Each load creates a new overview loader, so getCacheTimestamp and isLoading reflect the
        // latest load.
        this.overviewLoader = new RemoteObjectLoader<>(this.context, new RemoteRequest("https://static.service.example/v1/meldung_overview_v2.xml"), MeldungenRequestModel.class);
        // 864,000,000 ms is 10 days. Force refresh is also set on the overview.
        this.overviewLoader.setMaxAge(864000000L);
        this.overviewLoader.setForceRefresh(true);
        MeldungenRequestModel overview = this.overviewLoader.load();
        // The CapManager picks which of the overview's entries still need to be fetched.
        ArrayList<MeldungRequestModel> meldungenToLoad = capManager.meldungenToLoad(overview.getMeldungen());
        ArrayList<CapXml> capFiles = new ArrayList<>();
        for (MeldungRequestModel meldungRequestModel : meldungenToLoad) {
            String url = meldungRequestModel.getUrl();
            // The anonymous subclass only adds logging of the URL and the full downloaded content.
            CachedFileLoader<Void> remoteCapLoader = new CachedFileLoader<Void>(new RemoteRequest(url)) {
                @Override
                public Void load() throws IOException, CoroutineSuspension {
                    Log.d("CapLoader", "Loading: " + getRequest().getUrl().toString());
                    Void result = super.load();
                    Log.d("CapLoader", "Result: " + StreamUtils.readStreamToString(new FileInputStream(getFile())));
                    return result;
                }
            };
            // The cache key is the URL hash, so one URL maps to the same cache file on every load.
            remoteCapLoader.setCacheKey(hashUrl(url));
            remoteCapLoader.setMaxAge(864000000L);
            remoteCapLoader.load();
            // Each CapXml pairs the file content with the URL it came from.
            capFiles.add(new CapXml(StreamUtils.readStreamToString(new FileInputStream(remoteCapLoader.getFile())), url));
        }
        // All fetched files and the overview's banner XML go to the manager in one call, and its
        // result feeds the statistics post.
        CapUpdateResult capUpdateResult = capManager.updateCapFiles(capFiles, overview.getBannerXml());
        CapUpdateResultHelper.sendStatistics(capUpdateResult);
        String language = LanguageUtils.getLanguage(this.context);
        String statusMsg;
        String statusLinkText;
        String statusLinkUrl;
        switch (language) {
            case "de":
                statusMsg = overview.getStatusMsgDe();
                statusLinkText = overview.getStatusLinkTextDe();
                statusLinkUrl = overview.getStatusLinkUrlDe();
                break;
            case "en":
                statusMsg = overview.getStatusMsgEn();
                statusLinkText = overview.getStatusLinkTextEn();
                statusLinkUrl = overview.getStatusLinkUrlEn();
                break;
            case "fr":
                statusMsg = overview.getStatusMsgFr();
                statusLinkText = overview.getStatusLinkTextFr();
                statusLinkUrl = overview.getStatusLinkUrlFr();
                break;
            case "it":
                statusMsg = overview.getStatusMsgIt();
                statusLinkText = overview.getStatusLinkTextIt();
                statusLinkUrl = overview.getStatusLinkUrlIt();
                break;
            // Any language other than de, en, fr or it leaves the message, link text and link URL
            // null.
            default:
                statusMsg = null;
                statusLinkText = null;
                statusLinkUrl = null;
                break;
        }
        HeartbeatResult heartbeatResult = capManager.verifyHeartbeatXmlAndReturnTimestamp(overview.getLastHeartbeatXml());
        // On the normal path, the heartbeat must verify as OKAY and its timestamp must not count
        // as down. The cache timestamp then becomes the message's time.
        if (heartbeatResult.getResult() == CapUpdateResultType.OKAY && !CapManager.isPolyAlertDown(heartbeatResult.getTimestamp())) {
            return new StatusMessage(statusMsg, statusLinkText, statusLinkUrl, overview.getAndroidRequiredVersion(), overview.getStatusMsgShowReloadButton(), getCacheTimestamp());
        }
        // The fallback text is used only when no message exists for the language; a server message
        // still takes priority.
        if (statusMsg == null) {
            statusMsg = this.context.getString(R.string.polyalert_fail_text);
        }
        // The outage message uses the other constructor with an extra true and the heartbeat
        // timestamp in place of the cache time.
        return new StatusMessage(statusMsg, statusLinkText, statusLinkUrl, overview.getAndroidRequiredVersion(), true, overview.getStatusMsgShowReloadButton(), heartbeatResult.getTimestamp().longValue());
    }

    public boolean isLoading() {
        // Reads the overview loader from the most recent load.
        return this.overviewLoader.isLoading();
    }
}
