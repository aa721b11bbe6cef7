/*
 * Read-only holder for a blog post's title, content, image URLs and post URL. Nothing in this
 * class assigns the fields; they are only read through the getters.
 */
package ch.admin.babs.alertswiss.model;

public class BlogDetail {
    private String title;
    private String content;
    private String imageUrl;
    private String previewImage;
    private String postUrl;

    public String getContent() {
        return content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPostUrl() {
        return postUrl;
    }

    public String getPreviewImage() {
        return previewImage;
    }

    public String getTitle() {
        return title;
    }

}
