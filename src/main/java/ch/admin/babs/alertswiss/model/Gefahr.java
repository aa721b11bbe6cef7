/*
 * Serializable holder with public fields. Link is Serializable too, because the Link array fields
 * are written along with the outer object, and a non-serializable element would fail
 * serialization.
 */
package ch.admin.babs.alertswiss.model;

import java.io.Serializable;

public class Gefahr implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title;
    public String meaning;
    public String[] behavior;
    public String about;
    public String copyright;
    public String imgUrl;
    public Link[] links;
    public Link[] examples;
    public Link[] media;

    public int blogParameter;


    public static class Link implements Serializable {
        private static final long serialVersionUID = 1L;
        public String text;
        public String link;
        public String imgUrl;
    }
}
