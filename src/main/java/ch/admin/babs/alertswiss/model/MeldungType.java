package ch.admin.babs.alertswiss.model;

/**
 * Kind of Meldung types
 */
public class MeldungType {
    /**
     * Plain int codes rather than an enum. Any int can be passed where one of these is expected.
     */
    public static final int INFO = 0;
    public static final int WARNUNG = 1;
    public static final int ALARM = 2;
}
