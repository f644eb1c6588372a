package unnamed;

import javax.microedition.io.Connection;

/**
 * Marker type adding nothing to Connection.
 */
public interface ChatConnection extends Connection
{
}
