/*
 * Keeps the generic ArrayList<MeldungDetail> type so Gson can decode each element object.
 */
package ch.admin.babs.alertswiss

import com.google.gson.reflect.TypeToken
import ch.admin.babs.alertswiss.shared.cap.MeldungDetail

class MeldungDetailListType: TypeToken<ArrayList<MeldungDetail>>()
