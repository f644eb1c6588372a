package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Shared soft-key commands. Type 3 is Command.CANCEL, 4 is OK and 5 is HELP. The last argument is
 * the priority, and lower values are placed first.
 */
public interface Commands {
    public static final Command exitCommand = new Command("Exit", 3, 1);
    public static final Command backCommand = new Command("Back", 3, 1);
    public static final Command dismissCommand = new Command("Dismiss", 3, 1);
    /**
     * A separate instance from backCommand despite the same label. Screens compare commands by
     * identity, so the two remain distinguishable.
     */
    public static final Command returnCommand = new Command("Back", 3, 1);
    public static final Command menuCommand = new Command("Menu", 4, 1);
    public static final Command deleteCommand = new Command("Delete", 4, 2);
    public static final Command replyCommand = new Command("Reply", 4, 1);
    public static final Command okCommand = new Command("OK", 4, 1);
    public static final Command saveCommand = new Command("Save", 4, 1);
    public static final Command sendCommand = new Command("Send", 4, 1);
    public static final Command cancelCommand = new Command("Cancel", 3, 1);
    public static final Command addCommand = new Command("Add", 4, 1);
    public static final Command nextCommand = new Command("Next", 4, 1);
    public static final Command userListCommand = new Command("User List", 5, 2);
    public static final Command inviteMoreCommand = new Command("Invite More", 5, 3);
    public static final Command closeConversationCommand = new Command("Close Conversation", 5, 4);
    /**
     * Distinct from cancelCommand. ScreenBase only treats that exact instance as closing a popup.
     */
    public static final Command cancelListCommand = new Command("Cancel", 5, 2);
    public static final Command approveCommand = createApproveCommand();
    public static final Command declineCommand = new Command("Decline", 3, 1);
    public static final Command chatCommand = new Command("Chat", 4, 1);
    public static final Command inviteCommand = new Command("Invite", 4, 1);

    /**
     * Builds approveCommand while the interface's constants are initialised.
     */
    static Command createApproveCommand() {
        final Command dummyCommand = new Command("ok", 4, 1);
        return new Command("Approve", 4, 1);
    }
}
