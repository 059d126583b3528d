package com.galvedor.prop.ui;

import com.galvedor.ILog;
import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.IMessageBox;
import com.galvedor.gyro.IMessageBoxReply;
import com.galvedor.prop.Atom;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.text.KString;

/**
 * A message box the clients of an application session show: an icon, a title, a message and
 * buttons. The client tells the button pressed by a remote event ({@link #REMOTE_ANSWER}), which goes
 * to the reply of the box.
 */
public class MessageBox extends PropCnr implements IMessageBox
{
	/** The remote event of the answer: "answer" is the index of the button, -2 if closed without one. */
	public static final int REMOTE_ANSWER = 1;

	/** The icon, as the number {@link IMessageBox.Icon#ofNumber(int)} reads. */
	public static final String ICON = "icon";

	/** The texts of the buttons. */
	public static final Atom BUTTONS = Atom.get("buttons");

	/** The reply, shared by the copies shown to each client. */
	private volatile IMessageBoxReply reply;

	public MessageBox()
	{
	}

	public MessageBox(Atom name)
	{
		super(name);
	}

	@Override
	public MessageBox clone()
	{
		try
		{
			return (MessageBox)super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets up the box.
	 *
	 * @param reply   Told the answer, may be {@code null}.
	 * @param icon    The icon.
	 * @param title   The title, may be {@code null}.
	 * @param message The message, may be {@code null}.
	 * @param buttons The texts of the buttons.
	 */
	@Override
	public void messageBox(IMessageBoxReply reply, Icon icon, KString title, KString message, KString... buttons)
	{
		this.reply = reply;
		setInt(ICON, icon.ordinal() + 1);
		setText(Atom.TITLE, title);
		setText(Atom.TEXT, message);
		PropCnr texts = new PropCnr(BUTTONS);
		for(int i = 0; i < ((buttons != null) ? buttons.length : 0); i++)
		{
			texts.addProp2(new KStringProp(Atom.get("b" + i), buttons[i]));
		}
		setProp2(texts);
	}

	private void setText(Atom name, KString text)
	{
		if(text != null)
		{
			setProp2(new KStringProp(name, text));
		}
		else
		{
			removeProp2(name);
		}
	}

	@Override
	public void onRemoteEvent(RemoteEvent event)
	{
		if(event.getLocalID() != REMOTE_ANSWER)
		{
			super.onRemoteEvent(event);
			return;
		}
		IMessageBoxReply r = reply;
		if(r != null)
		{
			try
			{
				r.onMessageBoxReply((event.getParameters() != null) ? event.getParameters().getInt("answer", -2) : -2);
			}
			catch(RuntimeException e)
			{
				ILog.SEVERE(getClass(), "Failed invoking the message box reply", e);
			}
		}
	}
}
