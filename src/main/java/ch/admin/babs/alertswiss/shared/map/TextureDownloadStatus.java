/*
 * Outcome of a texture load, reported by TextureHolder.getErrorStatus: OK or one of three error
 * kinds.
 */
package ch.admin.babs.alertswiss.shared.map;

public enum TextureDownloadStatus {
    OK, ERROR_404, ERROR_TIMEOUT, ERROR_OTHER
}
