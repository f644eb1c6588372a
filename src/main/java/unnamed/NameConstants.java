/*
 * Declares one shared constant, TAG, set to "n" through a static method.
 */
package unnamed;

public interface NameConstants
{
    public static final Object TAG = initTag();

    static Object initTag()
    {
        return "n";
    }
}
