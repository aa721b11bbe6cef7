package ch.admin.babs.alertswiss

import ch.admin.babs.alertswiss.shared.cap.MeldungDetail

/**
 * Supplies the ArrayList<MeldungDetail> type used when parsing the dialog arguments.
 */
class MeldungDetailListType: d7.a_2<ArrayList<MeldungDetail>>()
