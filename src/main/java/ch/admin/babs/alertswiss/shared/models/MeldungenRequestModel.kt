/*
 * Serializable snapshot of a message feed: heartbeat and banner XML, a status message with an
 * optional link in four languages, the list of per-message requests and the required app version
 * for each platform.
 */
package ch.admin.babs.alertswiss.shared.models

import java.io.Serializable

/**
 * Only the heartbeat, the list and the version strings are required; every banner and status field
 * may be null.
 */
public data class MeldungenRequestModel(
    val lastHeartbeatXml: String,
    val bannerXml: String?,
    val statusMsgDe: String?,
    val statusMsgFr: String?,
    val statusMsgIt: String?,
    val statusMsgEn: String?,
    val statusLinkUrlDe: String?,
    val statusLinkUrlFr: String?,
    val statusLinkUrlIt: String?,
    val statusLinkUrlEn: String?,
    val statusLinkTextDe: String?,
    val statusLinkTextFr: String?,
    val statusLinkTextIt: String?,
    val statusLinkTextEn: String?,
    val statusMsgShowReloadButton: Boolean = false,
    val meldungen: ArrayList<MeldungRequestModel>,
    val androidRequiredVersion: String,
    val iosRequiredVersion: String,
) : Serializable
