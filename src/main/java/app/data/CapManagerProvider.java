/*
 * Lazily builds one shared CapManager from the language resource, the user database, the verifier
 * chosen with usePolyalert set to true, the metadata database, an ISO date parser and a cache
 * remover, and keeps its store file at filesDir/db/CapManager.store. The dependency providers are
 * called only when the instance is first created. Every call re-applies the current language
 * resource, so a language change reaches the existing instance.
 */
package app.data;

import android.content.Context;

import ch.admin.babs.alertswiss.R;
import ch.admin.babs.alertswiss.shared.cap.CacheRemover;
import ch.admin.babs.alertswiss.shared.cap.CapManager;
import ch.admin.babs.alertswiss.shared.cap.DateParser;

import alerts.CacheKeys;

import cache.CachedRequest;

import java.io.File;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.ISODateTimeFormat;

import http.RemoteRequest;

/**
 * CapManager provider, singleton based.
 *
 */
public class CapManagerProvider {
    private static CapManager capManager;

    public static synchronized CapManager getCapManager(Context context) {
        if (capManager == null)
            capManager = CapManager.capManager(
                    context.getString(R.string.language),
                    UserDatabaseProvider.getUserDatabase(context),
                    XmlVerifierProvider.getVerifier(context, true),
                    MetadataDatabaseProvider.getMetadataDatabase(context),
                    new DateParser() {
                        // Both optional parsers are tried in order, so text with or without
                        // fractional seconds parses, and the result is epoch milliseconds.
                        private DateTimeFormatter parser = new DateTimeFormatterBuilder().appendOptional(ISODateTimeFormat.dateTimeNoMillis().getParser()).appendOptional(ISODateTimeFormat.dateTime().getParser()).toFormatter();

                        @Override
                        public synchronized long parseDate(String date) {
                            return parser.parseMillis(date);
                        }
                    },
                    new CacheRemover() {
                        @Override
                        public void removeUrlFromCache(String url) {
                            // The entry is addressed by CacheKeys.hashUrl(url), so removal only
                            // reaches entries stored under that same hashed key.
                            new CachedRequest<>(new RemoteRequest(url)).setCacheKey(CacheKeys.hashUrl(url)).removeFromCache();
                        }
                    },
                    // Kept alerts and checked alarms, next to the user database.
                    new File(context.getFilesDir(), "db/CapManager.store"));
        capManager.setLanguage(context.getString(R.string.language));
        return capManager;
    }
}
