package unnamed;

/**
 * One downloadable or installed network map, as listed in spisok.txt and in the listRMS/listINET stores.
 */
public final class MapEntry {
    public String fileName;
    public String description;
    public String displayName;
    public String version;
}
