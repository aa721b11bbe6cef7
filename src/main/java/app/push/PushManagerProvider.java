/*
 * Holds a single PushManager, created on first request from an XML verifier and a Gson-backed
 * serializer that turns push JSON into message, cancel and push-test models and turns messages
 * back into JSON.
 */
package app.push;

import android.content.Context;
import android.util.Log;

import app.data.XmlVerifierProvider;

import ch.admin.babs.alertswiss.shared.cap.CancelPushModel;
import ch.admin.babs.alertswiss.shared.cap.GpsPushManager;
import ch.admin.babs.alertswiss.shared.cap.MeldungPushModel;
import ch.admin.babs.alertswiss.shared.cap.MeldungPushModelSerializerCallbacks;
import ch.admin.babs.alertswiss.shared.cap.PushManager;
import ch.admin.babs.alertswiss.shared.cap.PushTestPushModel;

import com.google.gson.Gson;

public class PushManagerProvider {

	private static PushManager pushManager;

	/**
	 * Synchronized so concurrent first calls create only one manager; the context of the first
	 * call is the one used to build it.
	 */
	public static synchronized PushManager getPushManager(Context context) {
		if (pushManager == null) {
			pushManager = PushManager.pushManager(XmlVerifierProvider.getVerifier(context, false), SERIALIZER);
		}
		return pushManager;
	}

	/** The push JSON as Gson reads and writes it; the location pushes (PushDatabaseProvider) use it too. */
	public static final MeldungPushModelSerializerCallbacks SERIALIZER = new MeldungPushModelSerializerCallbacks() {
				private Gson jsonParser = new Gson();

				@Override
				public MeldungPushModel deserialize(String input) {
					// A parse failure is logged with the raw input and yields null, so callers
					// must handle a null model.
					MeldungPushModel result = null;

					try {
						result = jsonParser.fromJson(input, MeldungPushModel.class);
					}
					catch (Exception e) {
						Log.e(GpsPushManager.class.getCanonicalName(), "Failed deserializing push: \n" + input, e);
					}

					return result;
				}

				@Override
				public CancelPushModel deserializeCancel(String input) {
					// Unlike deserialize, malformed input here is not caught, and the Gson
					// exception reaches the caller.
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
			};
}
