/*
 * A Thread subclass with a running flag, plus static HTTP helpers. startWorker starts the thread
 * only while the flag is clear. stopWorker clears the flag and calls notifyAll on this object, so
 * any thread waiting on its monitor wakes up. findSessionCookie scans response headers for a
 * JSESSIONID cookie, and openPostConnection opens a POST connection that can carry that cookie.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class NetworkThread
        extends Thread
{
    public static final Object LOCK = new Object();

    /**
     * The flag is read and changed only under this object's lock in startWorker and stopWorker.
     */
    public boolean running = false;

    public final synchronized void startWorker()
    {
        if ( this.running == false )
        {
            this.running = true;
            this.start();
        }
    }

    public final synchronized void stopWorker()
    {
        try
        {
            if ( this.running == false )
            {
                return;
            }

            this.running = false;

            // The lock is already held by the synchronized method, so this block re-enters it.
            // notifyAll wakes every thread waiting on this object.
            synchronized ( this )
            {
                this.notifyAll();
            }
        }
        catch ( Throwable t )
        {

        }
    }

    public static synchronized String findSessionCookie(
            HttpConnection conn )
            throws IOException
    {
        // The header index has no upper bound, and the loop stops when getHeaderFieldKey returns
        // null past the last header.
        for ( int i = 0;; i++ )
        {
            String headerKey = conn.getHeaderFieldKey( i );
            if ( headerKey == null )
            {
                break;
            }

            // Lowercasing lets "Set-Cookie" in any capitalization match.
            headerKey = headerKey.toLowerCase();

            if ( headerKey.equals( "set-cookie" ) )
            {
                String cookies = conn.getHeaderField( i );

                Enumeration tokenizer = new Tokenizer( cookies, ';' );

                while ( tokenizer.hasMoreElements() )
                {
                    String cook = (String) tokenizer.nextElement();
                    // Returns the first token that begins with JSESSIONID=, as a name=value pair
                    // ready to send in a Cookie header.
                    if ( cook.startsWith( "JSESSIONID=" ) )
                    {
                        return cook;
                    }
                }
            }
        }

        // Returns null when no Set-Cookie header holds a JSESSIONID token.
        return null;
    }

    public static HttpConnection openPostConnection(
            String serverName,
            int serverPort,
            String cookie,
            String request )
            throws IOException
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "http://" ).append( serverName );
        // A port of 0 or below leaves the port out of the URL.
        if ( serverPort > 0 )
        {
            sb.append( ":" ).append( serverPort );
        }
        sb.append( request );
        // The third argument asks for timeout exceptions on the connection.
        HttpConnection conn = (HttpConnection) Connector.open(
                sb.toString(),
                Connector.READ_WRITE,
                true );
        if ( cookie != null )
        {
            conn.setRequestProperty( "Cookie", cookie );
        }

        conn.setRequestMethod( "POST" );
        conn.setRequestProperty(
                "Accept",
                "text/plain" );
        // Asks the server to close the connection after the response.
        conn.setRequestProperty( "Connection", "Close" );

        return conn;
    }
}
