package pushdatabase;

import android.content.Context;

import app.data.UserDatabaseProvider;
import app.data.XmlVerifierProvider;

import ch.admin.babs.alertswiss.shared.cap.CancelPushModel;
import ch.admin.babs.alertswiss.shared.cap.GpsPushManager;
import ch.admin.babs.alertswiss.shared.cap.MeldungPushModel;
import ch.admin.babs.alertswiss.shared.cap.MeldungPushModelSerializerCallbacks;
import ch.admin.babs.alertswiss.shared.cap.PushTestPushModel;

import com.google.gson.Gson;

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
					XmlVerifierProvider.getVerifier(context, false), new MeldungPushModelSerializerCallbacks() {
						private Gson jsonParser = new Gson();

						@Override
						public MeldungPushModel deserialize(String input) {
							return jsonParser.fromJson(input, MeldungPushModel.class);
						}

						@Override
						public CancelPushModel deserializeCancel(String input) {
							return jsonParser.fromJson(input, CancelPushModel.class);
						}

						@Override
						public PushTestPushModel deserializePushTest(String input) {
							return jsonParser.fromJson(input, PushTestPushModel.class);
						}

						@Override
						public String serialize(MeldungPushModel pushModel) {
							return jsonParser.toJson(pushModel);
						}
					}, new File(folder, "GpsPushDatabase.sqlite").getAbsolutePath());
		}
		return pushDatabase;
	}
}
