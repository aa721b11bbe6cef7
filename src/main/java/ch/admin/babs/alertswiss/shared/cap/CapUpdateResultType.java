/*
 * Outcome of a CAP update: success, or failure to verify, to parse, or both.
 */
package ch.admin.babs.alertswiss.shared.cap;

public enum CapUpdateResultType {
    OKAY, VERIFY_ERROR, PARSE_ERROR, PARSE_AND_VERIFY_ERROR;

}
