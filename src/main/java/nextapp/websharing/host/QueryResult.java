/*
 * One page from a ranged query: the values, the start and end indexes of the requested range, and
 * a count stored separately from the values array.
 */
package nextapp.websharing.host;

public class QueryResult<T> {
    private int startIndex;
    private int endIndex;
    private T[] values;
    private int count;
    
    /**
     * Stores the array reference as given; getValues returns that same array.
     */
    public QueryResult(int count, T[] values, int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.values = values;
        this.count = count;
    }
    
    public int getCount() {
        return count;
    }
    
    public int getEndIndex() {
        return endIndex;
    }
    
    public int getStartIndex() {
        return startIndex;
    }
    
    public T[] getValues() {
        return values;
    }
}
