/*
 * Builds request strings for the server and queues them on controller.network. Every method clears
 * the one shared StringBuffer, writes a header with KeyValueCodec, appends key/value fields and
 * enqueues the buffer's text. The methods synchronize on the instance because the buffer is
 * reused, so two threads cannot mix fields into one request. Most headers are strings, but
 * sendNameUpdate writes the int 4 through appendInt.
 */
package unnamed;

import java.util.Enumeration;

import pa.mobile.midlet.Controller;

//------------------------------------------------------------------------------
public final class RequestSender
{
	/**
	 * Reused by every request, so it must only be written inside the synchronized methods.
	 */
	private final StringBuffer buffer     = new StringBuffer();
	private Controller         controller = null;

	//--------------------------------------------------------------------------
	public RequestSender(Controller controller)
	{
		this.controller = controller;
	}


	//--------------------------------------------------------------------------
	public final synchronized void sendMobileSearch(String username, String mobile)
	{
		// Clearing first drops the previous request's text, which would otherwise come before this
		// one.
		buffer.setLength(0);
		// Requests with header "22" are told apart by their "MD" value: 1 search by username, 2
		// search by username and mobile, 4 registration, 5 email invite.
		KeyValueCodec.appendValue(buffer, "22");
		KeyValueCodec.appendField(buffer, "MD", String.valueOf(2));
		KeyValueCodec.appendField(buffer, "username", username);
		KeyValueCodec.appendField(buffer, "mbl", mobile);
		KeyValueCodec.appendField(buffer, "canSendSMS", "false");
		controller.network.enqueue(buffer.toString());
	}


	//--------------------------------------------------------------------------
	public final synchronized void sendUsernameSearch(String username)
	{
		buffer.setLength(0);
		KeyValueCodec.appendValue(buffer, "22");
		KeyValueCodec.appendField(buffer, "MD", String.valueOf(1));
		// The username is trimmed here as well, so a caller passing untrimmed input still sends
		// the trimmed value.
		KeyValueCodec.appendField(buffer, "username", username.trim());
		controller.network.enqueue(buffer.toString());
	}


	//--------------------------------------------------------------------------
	public final synchronized void sendEmailInvite(String name, String email)
	{
		buffer.setLength(0);
		KeyValueCodec.appendValue(buffer, "22");
		KeyValueCodec.appendField(buffer, "MD", String.valueOf(5));
		// The name is optional: a null or empty name leaves out the n field entirely rather than
		// sending it empty.
		if(name!=null && name.length()>0) KeyValueCodec.appendField(buffer, "n", name);
		KeyValueCodec.appendField(buffer, "e", email);
		controller.network.enqueue(buffer.toString());		
	}


	//--------------------------------------------------------------------------
	public final synchronized void sendRegistration(String loginType, String name, String login, String password)
	{
		buffer.setLength(0);
		KeyValueCodec.appendValue(buffer, "22");
		KeyValueCodec.appendField(buffer, "MD", String.valueOf(4));
		KeyValueCodec.appendField(buffer, "t", loginType);
		// As in sendEmailInvite, an empty name omits n; t carries the login type unchanged,
		// including the 'W' prefix that RegisterForm checks.
		if(name != null && name.length() > 0) KeyValueCodec.appendField(buffer, "n", name);
		KeyValueCodec.appendField(buffer, "l", login);
		KeyValueCodec.appendField(buffer, "p", password);
		controller.network.enqueue(buffer.toString());
	}


	//--------------------------------------------------------------------------
	public final synchronized void sendCancelRequest(String contactId)
	{
		buffer.setLength(0);
		KeyValueCodec.appendValue(buffer, "23");
		KeyValueCodec.appendField(buffer, "i", contactId);
		controller.network.enqueue(buffer.toString());
	}


	//--------------------------------------------------------------------------
	public final synchronized void sendFriendAccept(ContactEntry pendingRequest)
	{
		buffer.setLength(0);
		// Accept (26), decline (25), remove (24), cancel (23) and block (27) each send only the
		// contact id as i, so the header alone tells the actions apart.
		KeyValueCodec.appendValue(buffer, "26");
		KeyValueCodec.appendField(buffer, "i", pendingRequest.id);
		controller.network.enqueue(buffer.toString());
	}


	//--------------------------------------------------------------------------
	public final synchronized void sendFriendRemove(String contactId)
	{
		buffer.setLength(0);
		KeyValueCodec.appendValue(buffer, "24");
		KeyValueCodec.appendField(buffer, "i", contactId);
		controller.network.enqueue(buffer.toString());
	}


	//--------------------------------------------------------------------------
	public final synchronized void sendFriendDecline(ContactEntry pendingRequest)
	{
		buffer.setLength(0);
		KeyValueCodec.appendValue(buffer, "25");
		KeyValueCodec.appendField(buffer, "i", pendingRequest.id);
		controller.network.enqueue(buffer.toString());
	}


	//--------------------------------------------------------------------------
	public final synchronized void sendDeleteMessage(String messageId)
	{
		buffer.setLength(0);
		KeyValueCodec.appendValue(buffer, "12");
		// A String argument resolves to String.valueOf(Object), which returns the id itself, or
		// the text "null" when the id is null.
		KeyValueCodec.appendField(buffer, "MID", String.valueOf(messageId));
		controller.network.enqueue(buffer.toString());
	}


	//--------------------------------------------------------------------------
	public final synchronized void sendGetMessageBody(String messageId)
	{
		buffer.setLength(0);
		KeyValueCodec.appendValue(buffer, "GMB");
		KeyValueCodec.appendField(buffer, "MID", String.valueOf(messageId));
		controller.network.enqueue(buffer.toString());
	}


	//--------------------------------------------------------------------------
	public final synchronized void sendMarkViewed(String messageId)
	{
		buffer.setLength(0);
		KeyValueCodec.appendValue(buffer, "MV");
		KeyValueCodec.appendField(buffer, "MID", String.valueOf(messageId));
		controller.network.enqueue(buffer.toString());
	}


	//--------------------------------------------------------------------------
	public final synchronized void sendNameUpdate(String firstName, String lastName)
	{
		buffer.setLength(0);
		// Unlike the other requests, this header is an int written through appendInt, and the keys
		// go out exactly as spelled: camel-case firstName, then lower-case lastname.
		KeyValueCodec.appendInt(buffer, 4);
		KeyValueCodec.appendField(buffer, "firstName", firstName);
		KeyValueCodec.appendField(buffer, "lastname", lastName);
		controller.network.enqueue(buffer.toString());
	}


	//--------------------------------------------------------------------------
	public final synchronized void sendGroupMessage(String body, Enumeration recipients)
	{
		buffer.setLength(0);
		KeyValueCodec.appendValue(buffer, "13");
		KeyValueCodec.appendField(buffer, "body", body);
		// The recipients are encoded by KeyValueCodec.encodeList under the key to, and the
		// returned text is appended after the body.
		buffer.append(KeyValueCodec.encodeList("to", recipients));
		controller.network.enqueue(buffer.toString());
	}


	//--------------------------------------------------------------------------
	public final synchronized void sendChatRequest(String accountId)
	{
		buffer.setLength(0);
		KeyValueCodec.appendValue(buffer, "M3");
		KeyValueCodec.appendField(buffer, "cuId", accountId);
		// The region is fixed to AU for every chat request.
		KeyValueCodec.appendField(buffer, "region", "AU");
		controller.network.enqueue(buffer.toString());
	}


	//--------------------------------------------------------------------------
	public final synchronized void sendFriendBlock(ContactEntry contact)
	{
		buffer.setLength(0);
		KeyValueCodec.appendValue(buffer, "27");
		KeyValueCodec.appendField(buffer, "i", contact.id);
		controller.network.enqueue(buffer.toString());
	}

}
