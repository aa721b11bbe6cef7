package app.push

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.io.File

/** FCM as the host leaves it: an app, and the token it hands to onNewToken kept in FCM's own store. */
object FcmFixture {
    fun holdToken(app: Context, token: String) {
        FirebaseApp.clearInstancesForTest()
        // Bound at once to this test's app: a token sync an earlier test left running would bind it to that test's.
        FirebaseMessaging::class.java.getDeclaredMethod("clearStoreForTest").apply { isAccessible = true }.invoke(null)
        FirebaseMessaging::class.java.getDeclaredMethod("getStore", Context::class.java).apply { isAccessible = true }.invoke(null, app)
        File(app.noBackupFilesDir, "com.google.android.gms.appid-no-backup").createNewFile()
        val version = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode.toString()
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|1|*",
            JSONObject().put("token", token).put("appVersion", version).put("timestamp", System.currentTimeMillis()).toString()).commit()
        FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("key").setProjectId("p").setGcmSenderId("1").build())
    }
}
