/*
 * Builds a string by interleaving a template's fixed text blocks with the given values. Only
 * template 0 exists, and since its index map is null the values are used in the order given. For
 * example, format(0, {"2", "5"}) gives "< Inbox 2/5 >".
 */
package unnamed;

public final class TemplateFormatter
{
    /**
     * Each entry lists which context values to use and in what order. A null entry uses the
     * context as given.
     */
    private static short[][] indexMaps = new short[1][];

    private static String[][] templates = new String[1][];

    static
    {   
        templates[0] = new String[] { "< Inbox ", "/", " >" };
    }

    public static final String format(
            int index,
            String[] context )
    {
        short[] indexMap = TemplateFormatter.indexMaps[index];

        String[] indexedContext = null;

        if ( indexMap != null )
        {
            indexedContext = new String[indexMap.length];

            for ( int i = 0; i < indexedContext.length; i++ )
            {
                // For example, the map {1, 0} would swap the first two values.
                indexedContext[i] = context[indexMap[i]];
            }
        }
        else
        {
            indexedContext = context;
        }

        String[] templateBlocks = TemplateFormatter.templates[index];
        StringBuffer buffer = new StringBuffer();

        // Interleave template blocks with the values, then append the remaining blocks.
        for ( int i = 0; i < indexedContext.length; i++ )
        {
            // There must be at least as many blocks as values, or an
            // ArrayIndexOutOfBoundsException is thrown.
            buffer.append( templateBlocks[i] ).append(
                    indexedContext[i] );
        }

        for ( int i = indexedContext.length; i < templateBlocks.length; i++ )
        {
            buffer.append( templateBlocks[i] );
        }

        return buffer.toString();
    }
}
