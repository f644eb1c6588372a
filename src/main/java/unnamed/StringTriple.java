/*
 * A plain holder for three strings, all null until assigned.
 */
package unnamed;

public final class StringTriple
{
    public String key = null;
    public String value = null;
    public String extra = null;
}
