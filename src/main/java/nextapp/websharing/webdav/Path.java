package nextapp.websharing.webdav;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A path held as a list of elements. Element 0 is the catalog name, and the rest is relative to
 * that catalog. The empty path is the root.
 */
public class Path {

    /**
     * Parse a path representation into its elements.
     * 
     * @param pathString The path string to parse.
     * @return the parts of the path.
     */
    private static String[] parsePath(String pathString) {
        // Slashes only split the string. Empty, whitespace-only and "." elements are dropped, and
        // ".." removes the previous element. For example, "/a//b/./../c" gives [a, c].
        StringTokenizer st = new StringTokenizer(pathString, "/");
        List<String> elementList = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            String element = st.nextToken().trim();
            if (element.length() == 0 || ".".equals(element)) {
                continue;
            }
            if ("..".equals(element)) {
                // A ".." at the top is ignored, so parsing never climbs above the first element.
                if (!elementList.isEmpty()) {
                    elementList.remove(elementList.size() - 1);
                }
                continue;
            }
            elementList.add(element);
        }
        String[] elements = new String[elementList.size()];
        elementList.toArray(elements);
        return elements;
    }

    /**
     * Append a new path fragment onto an existing path.
     * 
     * @param parent The parent path.
     * @param appendString A path fragment to append to the parent.
     * @return the new path.
     */
    private static String[] append(Path parent, String appendString) {
        // The fragment is parsed on its own, so a ".." in it cannot remove parent elements. For
        // example, [a, b] plus "../c" gives [a, b, c].
        String[] appendElements = parsePath(appendString);
        String[] elements = new String[parent.elements.length + appendElements.length];
        System.arraycopy(parent.elements, 0, elements, 0, parent.elements.length);
        System.arraycopy(appendElements, 0, elements, parent.elements.length, appendElements.length);
        return elements;
    }

    private String[] elements;

    public Path(String[] elements) {
        this.elements = elements;
    }

    public Path(String pathString) {
        this(parsePath(pathString));
    }

    public Path(Path parent, String appendString) {
        this(append(parent, appendString));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Path)) {
            return false;
        }
        Path that = (Path) o;
        if (elements.length != that.elements.length) {
            return false;
        }
        for (int i = 0; i < elements.length; i++) {
            if (!(elements[i].equals(that.elements[i]))) {
                return false;
            }
        }
        return true;
    }

    public String getCatalog() {
        return (elements.length == 0) ? null : elements[0] ;
    }
    
    public String getCatalogRelativePath(){
        // Drops the catalog element and joins the rest with no leading slash. [Files, a, b] gives
        // "a/b", and a one-element path gives "". The root path throws here.
        return subpath(1).toString();
    }

    /**
     * Get the parent of this Path, or null if there is no parent.
     * 
     * @return The parent path, or null.
     */
    public Path getParent() {
        Path path;
        if (elements.length == 0) {
            path = null;
        } else {
            // A one-element path has the root (empty path) as its parent. Only the root itself has
            // a null parent.
            String[] newElements = new String[elements.length - 1];
            if (newElements.length != 0) {
                System.arraycopy(elements, 0, newElements, 0, newElements.length);
            }
            path = new Path(newElements);
        }
        return path;
    }

    public String getElement(int index) {
        return elements[index];
    }

    public String[] getElements() {
        return elements;
    }

    @Override
    public int hashCode() {
        // XOR ignores element order and cancels repeats, so [a, b] and [b, a] hash alike and [a,
        // a] hashes to 0. Equal paths still hash equally.
        int value = 0;
        for (String element : elements) {
            value ^= element.hashCode();
        }
        return value;
    }

    /**
     * Get the name of this Path.
     * 
     * @return This Path's name, or null if it has no elements.
     */
    public String getName() {
        return (elements.length == 0) ? null : elements[elements.length - 1];
    }
    
    /**
     * Determine whether this path is a descendant of another path.
     * If the two paths are equal, the result is <code>true</code>.
     * 
     * @param that A potential parent path.
     * @return <code>true</code> if this path is a descendant of the specified path.
     */
    public boolean isDescendantOf(Path that){
        // Matching is by whole elements as a prefix. A path is a descendant of itself and of the
        // root, but [ab] is not a descendant of [a].
        if(that.elements.length > elements.length){
            return false;
        } else {
            for(int i = 0; i < that.elements.length; i++){
                if(!elements[i].equals(that.elements[i])){
                    return false;
                }
            }
        }
        return true;
    }

    public int length() {
        return elements.length;
    }

    /**
     * Get a subpath from a given path, starting a given index.
     * 
     * @param startIndex The start index.
     * @return The subpath.
     */
    public Path subpath(int startIndex) {
        // A start index equal to the length gives the empty path. Anything beyond it throws.
        if (startIndex < 0) {
            throw new IndexOutOfBoundsException("Invalid start index: " + startIndex);
        }
        int newSize = elements.length - startIndex;
        if (newSize < 0) {
            throw new IndexOutOfBoundsException("Start index out of bounds: " + startIndex);
        }
        String[] newElements = new String[newSize];
        System.arraycopy(elements, startIndex, newElements, 0, newElements.length);
        return new Path(newElements);
    }

    @Override
    public String toString() {
        // No leading or trailing slash is written, and the root yields "".
        StringBuffer out = new StringBuffer();
        for (String element : elements) {
            if (out.length() > 0) {
                out.append("/");
            }
            out.append(element);
        }
        return out.toString();
    }
}
