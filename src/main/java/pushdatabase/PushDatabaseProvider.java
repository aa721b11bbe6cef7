package pushdatabase;

import android.content.Context;

import app.data.UserDatabaseProvider;
import app.data.XmlVerifierProvider;
import app.push.PushManagerProvider;

import ch.admin.babs.alertswiss.shared.cap.GpsPushManager;

import java.io.File;

/**
 * GpsPushManager provider, singleton based; the received location pushes are kept in
 * db/GpsPushDatabase.sqlite, next to the user database.
 */
public class PushDatabaseProvider {
	private static GpsPushManager pushDatabase;

	public static synchronized GpsPushManager getPushDatabase(Context context) {
		if (pushDatabase == null) {
			File folder = new File(context.getFilesDir(), "db");
			folder.mkdirs();
			pushDatabase = GpsPushManager.gpsPushManager(UserDatabaseProvider.getUserDatabase(context),
					XmlVerifierProvider.getVerifier(context, false), PushManagerProvider.SERIALIZER, new File(folder, "GpsPushDatabase.sqlite").getAbsolutePath());
		}
		return pushDatabase;
	}
}
