/*
 * A form for inviting one friend by email, built on StatusForm, which supplies clearStatus and
 * showError. The constructor puts an image at the top, prefills the name from controller.name when
 * it is non-empty, and adds an empty address field. Invite checks the address only by counting '@'
 * characters. With exactly one, the trimmed name and address go to serverClient.sendEmailInvite
 * and the main screen switches to state 5. OK switches to state 5 without sending.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import pa.mobile.midlet.Controller;

public final class InviteFriendForm
        extends StatusForm
        implements CommandListener
{
    private TextField nameField;
    private TextField emailField;
    
    public InviteFriendForm( Controller controller )
    {
        super ( "Invite Friend By Email", controller );
        
        ImageItem imageItem = new ImageItem(
                "", ImageLoader.get( "/friend_invite_bw.png" ),
                Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER
                        | Item.LAYOUT_NEWLINE_BEFORE, "" );
        // Inserting at index 0 places the image ahead of any item already on the form.
        this.insert( 0, imageItem );
        
        this.nameField = new TextField( "Your Name (Optional):",
                "", 30, TextField.NON_PREDICTIVE);
        String name = controller.name;
        // Only a non-empty saved name fills the field. controller.name must not be null here.
        if (name.length() > 0)
        {
            this.nameField.setString(name);
        }
        this.append(this.nameField);

        // Email address. Start with no text.
        this.emailField = new TextField(
                "Your friend's email.(You may invite one at a time.)",
                "", 50, TextField.EMAILADDR);
        this.append(this.emailField);
        
        this.addCommand( Commands.inviteCommand );
        this.addCommand( Commands.okCommand );
        this.setCommandListener( this );
    }

    public final void commandAction( Command command, Displayable displayable )
    {
        // The status is cleared on every command, so an earlier error does not stay shown after
        // the next action.
        this.clearStatus();
        
        if ( command == Commands.inviteCommand )
        {
            String emails = this.emailField.getString().trim();
            if (emails.length() == 0)
            {
                this.showError( "Please enter an email address to invite." );
            }
            else
            {
                int cntEmail = 0;
                for (int i = 0; i < emails.length(); i++)
                {
                    if (emails.charAt(i) == '@') cntEmail++;
                }

                // This is the same test as cntEmail != 1.
                if ((cntEmail == 1) == false)
                {
                    this.showError("Please enter one and only one email address "
                            + "to invite.");
                }
                else
                {
                    // The address is read and trimmed again, which gives the same text that was
                    // validated above.
                    this.controller.serverClient.sendEmailInvite(
                            this.nameField.getString().trim(),
                            this.emailField.getString().trim() );

                    this.controller.mainScreen.setState( 5 );
                }
            }
            
            return;
        }
        
        if ( command == Commands.okCommand )
        {
            this.controller.mainScreen.setState( 5 );

            return;
        }
    }
}
