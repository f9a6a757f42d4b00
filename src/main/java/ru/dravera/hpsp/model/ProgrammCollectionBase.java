/*
 * Shared base for course collections. It holds a local id and the fields Gson maps from JSON: API
 * id, public id, author, title, description and source. Source exposes only a getter. Equality
 * compares the local id and four text fields null-safely, and hashing uses a subset of those, so
 * equal objects share a hash.
 */
package ru.dravera.hpsp.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProgrammCollectionBase {
    private long id = -1;

    @Expose
    @SerializedName("id")
    private Long apiId;

    @Expose
    @SerializedName("public_id")
    private String publicId;

    @Expose
    @SerializedName("author_name")
    private String authorName;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("source")
    private String source;

    public ProgrammCollectionBase() {
    }

    public ProgrammCollectionBase(String title) {
        this.title = title;
    }

    /**
     * The int id widens to the long field.
     */
    public ProgrammCollectionBase(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getApiId() {
        return apiId;
    }

    public void setApiId(Long apiId) {
        this.apiId = apiId;
    }

    public String getPublicId() {
        return publicId;
    }

    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    public String getSource() {
        return source;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ProgrammCollectionBase) &&
                equals((ProgrammCollectionBase)o);
    }

    /**
     * True for the same object, including null against null; otherwise a null argument gives
     * false. Local id, public id, title, author name and description must all match, with
     * TextUtils treating two nulls as equal. The API id and source are ignored, so records that
     * differ only in those count as equal.
     */
    public boolean equals(ProgrammCollectionBase cb) {
        return super.equals(cb) || ((null != cb) &&
            (id == cb.id) &&
            (TextUtils.equals(publicId, cb.publicId)) &&
            (TextUtils.equals(title, cb.title)) &&
            (TextUtils.equals(authorName, cb.authorName)) &&
            (TextUtils.equals(description, cb.description))
        );
    }

    /**
     * Mixes only title, author name and description, skipping nulls. For example, title "A" and
     * author "B" give 31*(31*17+65)+66 = 18418.
     */
    @Override
    public int hashCode() {
        int result = 17;
        if (null != title) {
            result = 31 * result + title.hashCode();
        }
        if (null != authorName) {
            result = 31 * result + authorName.hashCode();
        }
        if (null != description) {
            result = 31 * result + description.hashCode();
        }

        return result;
    }
}
