package ch.admin.babs.alertswiss

import ch.admin.babs.alertswiss.shared.cap.MeldungPushModel

/**
 * Supplies the ArrayList<MeldungPushModel> type used when parsing pushed messages.
 */
class MeldungPushModelListType: d7.a_2<ArrayList<MeldungPushModel>>()
