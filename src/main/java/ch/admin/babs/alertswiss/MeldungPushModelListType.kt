/*
 * Lets Gson decode a JSON array into ArrayList<MeldungPushModel> with typed elements.
 */
package ch.admin.babs.alertswiss

import com.google.gson.reflect.TypeToken
import ch.admin.babs.alertswiss.shared.cap.MeldungPushModel

class MeldungPushModelListType: TypeToken<ArrayList<MeldungPushModel>>()
