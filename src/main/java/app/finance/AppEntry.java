package app.finance;

/**
 * An app on the block list: blocked, and whether that changed (or it was added) since the last sync.
 */
public final class AppEntry {
    public final String packageName;
    public boolean blocked;
    public boolean changed;
    public boolean added;

    public AppEntry(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppEntry && ((AppEntry) o).packageName.equals(packageName);
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }
}
