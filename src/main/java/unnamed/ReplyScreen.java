/*
 * A text box for typing a reply in a chat session. Send refuses empty text through
 * navigator.showError. Otherwise it adds the text to the owner session under "Me" with the current
 * time, queues it with type "m", and wakes ChatCanvas's sender. Both Send and OK clear
 * ChatCanvas.instance.sessionForm and set the navigator to state 20, but OK sends nothing.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// Implements CommandListener to accept the events from the commands. 
public final class ReplyScreen
        extends TextBox
        implements CommandListener
{
    public ChatSession owner;
    public GameKeyListener navigator;

    public ReplyScreen( ChatSession view, GameKeyListener navigator )
    {
        super( "abc", "", 300, TextField.ANY );
        
        this.navigator = navigator;
        
        this.owner = view;

        this.setCommandListener( this );

        this.addCommand( Commands.sendCommand );
        this.addCommand( Commands.okCommand );
    }

    public final void commandAction( Command command, Displayable displayable )
    {
        if ( command == Commands.okCommand )
        {
            ChatCanvas.instance.sessionForm = null;
            
            this.navigator.setState( 20 );

            return;
        }
        
        if ( command == Commands.sendCommand )
        {
            if ( ( this.getString() == null ) || ( this.getString().length() == 0 ) )
            {
                // The method returns here, so the screen stays open for the user to type.
                this.navigator.showError( "", "no empty message allowed", true );
                return;
            }
            
            owner.addMessage( "Me",  this.getString(), System.currentTimeMillis() );
            // The text is queued before the sender is woken up.
            this.owner.queueOutgoing( this.getString(), "m" );
            
            ChatCanvas.instance.sender.wakeUp();
            
            ChatCanvas.instance.sessionForm = null;
            
            this.navigator.setState( 20 );

            return;
        }
    }
}
