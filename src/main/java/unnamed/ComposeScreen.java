/*
 * A 300-character text box for composing a message. Cancel moves the main screen to state 12. OK
 * asks the controller to send the text, empties the contact list's extras, and then returns
 * through showPendingScreen. Callers can first record a pending type, and optionally pendingData,
 * to pick the screen to return to. The pending fields are read and cleared under this object's
 * lock, so each recorded target is used only once.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import pa.mobile.midlet.Controller;

public final class ComposeScreen
        extends TextBox
        implements CommandListener
{
    private Controller controller = null;

    /**
     * A null value means no return target has been recorded. setPendingType sets it, and
     * showPendingScreen clears it after use.
     */
    public Integer pendingType = null;
    /**
     * This value is passed with pendingType to changeState. No setter exists here, so callers
     * assign it directly.
     */
    public Object pendingData = null;

    public ComposeScreen( Controller controller )
    {
        super( "Compose Message", "", 300, TextField.ANY );
        this.controller = controller;

        this.addCommand( Commands.cancelCommand );
        this.addCommand( Commands.okCommand );
        this.setCommandListener( this );
    }

    public final void commandAction( Command command, Displayable displayable )
    {
        if ( command == Commands.cancelCommand )
        {
            this.controller.mainScreen.setState( 12 );

        }
        else if ( command == Commands.okCommand )
        {
            // Sends the typed text to the chosen contacts, which also clears the text.
            this.controller.sendTypedMessage();

            // Always remove all elements from the cache.
            this.controller.contactList.extras.removeAllElements();

            this.showPendingScreen();

            return;
        }
    }

    /**
     * Goes back to the screen that Compose was opened from: after a send, or when the recipient
     * list is cancelled.
     */
    public final void showPendingScreen()
    {
        synchronized ( this )
        {
            if ( this.pendingType != null )
            {
                // Type 7 is handled the same way as having no pending type: control goes to
                // showNextPage and no state change is made.
                if ( this.pendingType.intValue() == 7 )
                {
                    this.controller.showNextPage();
                }
                else
                {
                    this.controller.mainScreen
                            .changeState( this.pendingType.intValue(),
                                    this.pendingData );
                }
                // Both fields are cleared, so a later send returns through showNextPage unless a
                // new type is recorded first.
                this.pendingData = null;
                this.pendingType = null;
            }
            else
            {
                this.controller.showNextPage();
            }
        }
    }

    public final void setPendingType( int pendingType )
    {
        synchronized ( this )
        {
            // The value is boxed so that null can stand for "nothing pending".
            this.pendingType = new Integer( pendingType );
        }
    }
}
