package app.locationhistory;

/**
 * A signed-in Google account as stored: its id, the name shown in the drawer, and the paths of its
 * avatar and cover images.
 */
public class Account extends Entity {

    private final String id;
    private final String name;
    private final String photoPath;
    private final String coverPath;

    /**
     * The fields are final. A changed name or image needs a new Account passed to
     * AccountStore.updateAccount.
     */
    public Account(String id, String name, String photoPath, String coverPath) {
        this.id = id;
        this.name = name;
        this.photoPath = photoPath;
        this.coverPath = coverPath;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public String getCoverPath() {
        return coverPath;
    }
}
