package com.lorsalix.util.xse;

import com.lorsalix.util.Utilities;
import com.lorsalix.util.XMLSupport;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 *	The base class for mail sending utility classes.
 */
public class SendMail extends XSEBaseClass
{
	public static final String version_string = "$Id: SendMail.java,v 1.5 2009/01/28 00:56:08 devuser Exp $";

	private static final String	_ATTRIB_MHOST_STR_		= "mailHost";
	private static final String	_ATTRIB_FROM_STR_		= "from";
	private static final String	_ATTRIB_SUBJECT_STR_		= "subject";
	private static final String	_ATTRIB_SUBSYSSUB_STR_		= "subSysSub";
	private static final String	_ATTRIB_BODY_STR_		= "body";
	private static final String	_ATTRIB_STATUS_STR_		= "status";
	private static final String	_TAG_TO_STR_			= "to";
	private static final String	_ATTRIB_ADDRESS_STR_		= "address";
	private static final String	_SYSPROP_MHOST_STR_		= "mail.smtp.host";
	private static final String	_MSG_BAD_TO_STR_		= "Missing or bad \""+_TAG_TO_STR_+"\" nodes";

	/**
	 * Matches "Name <addr>", "<addr>" or a bare addr. Group 1 is the optional name, group 2 the
	 * bracketed address and group 3 the bare address.
	 */
	private static final Pattern	_AddressPattern			= Pattern.compile("\\s*(?:(?:(.+?)\\s+)?<(.+)>)|(.+)\\s*");

	private String		_subjectStr;
	private boolean	_fSubSysSub;
	private Message	_msg;
	private int		_sendStatus;

/**
 *   Constructor.
 **/
	public
	SendMail(org.w3c.dom.Node aNode)
	{
		initialize(aNode);
	}
	
/**
 *   Constructor.
 **/
	public
	SendMail(	org.w3c.dom.Node aNode,
			com.lorsalix.util.XMLFileGenerator util)
	{
		Initialize(aNode, util);
		initialize(aNode);
	}

/**
 *   Utility routine to get the value of an attribute.
 *   @param aNode org.w3c.dom.Node to be searched.
 *   @param  attribStr java.lang.String to be found.
 *   @return  null if empty string or not found, otherwise the String value
 **/
	private String
	_getAttribute(org.w3c.dom.Node aNode, String attribStr)
	{
		// Blank values count as absent.
		String retStr = XMLSupport.GetAttribute(aNode, attribStr);

		if (retStr != null)
		{
			retStr = retStr.trim();

			if (retStr.length() == 0)
				retStr = null;
		}

		return retStr;
	}

/**
 *   Factory routine to create InternetAddress
 *   objects from address String.
 *   @param addrStr java.lang.String to be transformed.
 **/
	private InternetAddress
	_newAddress(String addrStr)
	throws Exception
	{
		// Returns null when the string fits none of the accepted forms.
		Matcher matcher = _AddressPattern.matcher(addrStr);
		if (matcher.matches())
		{
			String personStr = matcher.group(1);
			String emailStr = matcher.group(2);

			if (emailStr == null)
				emailStr = matcher.group(3);

			// With no name, personStr is null and the address has no personal part.
			if (emailStr != null)
				return new InternetAddress(emailStr, personStr);
		}

		return null;
	}

	/**
	 *   Utility routine to be called by constructor.
	 *   @param aNode org.w3c.dom.Node to be searched.
	 *   @return InternetAddress[]
	 **/
	private InternetAddress[]
	_parseAddressees(org.w3c.dom.Node aNode)
	{
		// Returns null when there is no "to" child, when any address is missing or bad (status
		// already saved), or on any exception.
		Vector aList = new Vector();

		org.w3c.dom.NodeList 	children	= aNode.getChildNodes();
		//	Identify the addressee information.
		try
		{
			for	(int i = 0; 
				i < children.getLength();
				i++)
			{
				org.w3c.dom.Node	aChild			= children.item(i);
				if	(aChild.getNodeName().equals(_TAG_TO_STR_))
				{	
					String			addrStr		= _getAttribute(aChild, _ATTRIB_ADDRESS_STR_);
					if	(addrStr == null)
					{
						missingAttribute			(_ATTRIB_ADDRESS_STR_);
						return	null;
					}
					else
					{
						InternetAddress inetAddr	= _newAddress(addrStr);
			
						if	(inetAddr == null)
						{
							badAttribute				(_ATTRIB_ADDRESS_STR_, addrStr);
							return	null;
						}

						aList.add(inetAddr);
					}
				}
			}
			
			if (aList.size() <= 0) return null;
			return (InternetAddress[] )aList.toArray(new InternetAddress[0]);
		}
		
		catch (Throwable t)
		{
			saveStatus(t);
			return null;
		}
	}

	/**
	 *   Utility routine for derived classes to initialize
	 *   send-specific data.
	 *   @param aNode org.w3c.dom.Node
	 *   @throws Exception
	 **/
	protected void
	initializeSend(org.w3c.dom.Node aNode)
	throws Exception
	{
		// The body attribute wins; the element's text is used only without it.
		String bodyStr = _getAttribute(aNode, _ATTRIB_BODY_STR_);
		if (bodyStr == null)
			bodyStr = XMLSupport.GetTextChildren(aNode);

		if (bodyStr == null)
			_sendStatus = missingAttribute(_ATTRIB_BODY_STR_);
		else
			sendMail(bodyStr);
	}

	/**
	 *   Wraps	Utilities.SystemSubstitution
	 *   Utility to allow automatic substitution
	 *   of system values.
	 *   @param aString java.lang.String
	 **/
	protected String
	systemSubstitution(String aString)
	{
		return	Utilities.SystemSubstitution(aString);
	}

	/**
	 *   Utility to finish sending message. It is
	 *   assumed that _msg.setRecipients has been called.
	 *   @param bodyStr java.lang.String
	 *   @throws	Exception
	 **/
	protected void
	sendMail(String bodyStr)
	throws Exception
	{
		// Recipients must already be set on _msg; the sent date is set to the moment of sending.
		_msg.setText(bodyStr);
		
		if (_subjectStr != null)
			_msg.setSubject(
				_fSubSysSub ? systemSubstitution(_subjectStr) : _subjectStr);
		_msg.setSentDate(new Date());
		Transport.send(_msg);
	}

/**
 *   Method to launch the mail session, parse input,
 *   and send the message. Derived classes should
 *   call this method from its constructor after calling
 *   super/Initialize.
 **/
	public int
	initialize(org.w3c.dom.Node aNode)
	{
		// This is the JVM-wide property set, so a mailHost given here stays in effect for later
		// sends that give none.
		Properties			props		= System.getProperties();
		//	Specify the desired SMTP server.
		String				mHostStr	= _getAttribute(		aNode, _ATTRIB_MHOST_STR_);
		if				(mHostStr	!= null)
		{
			props.put				(_SYSPROP_MHOST_STR_, mHostStr);
		}
		else
		{
			//	We still need a "mailHost".
			if				(props.get(_SYSPROP_MHOST_STR_) == null)
				return			missingAttribute(_ATTRIB_MHOST_STR_);
		}
		
		String				statusStr	= _getAttribute(aNode, _ATTRIB_STATUS_STR_);
		int				status		= 0;
		// The status symbol is checked before anything is sent, so a bad name sends no mail.
		if				(statusStr != null && !isGoodSymbol(statusStr))
				//	Let's validate the symbol used to hold status.
			return			badSymbol(statusStr);
		
		try
		{
			//	Get a mail session.
			Session			session	=  Session.getInstance(props, null);
			//	Instantiate a message.
			_msg					= new MimeMessage(session);
			//	Identify the addressees.
			InternetAddress[]	addressees	= _parseAddressees		(aNode);
			
			if (addressees == null)
				status = saveStatus(STATUS_FAILED_OP, _MSG_BAD_TO_STR_);
			else
			{
				_msg.setRecipients(		Message.RecipientType.TO, addressees);
				
				//	Identify the sender.
				String			fromStr		= _getAttribute(aNode, _ATTRIB_FROM_STR_);
				if				(fromStr != null)
				{
					_msg.setFrom		(_newAddress(fromStr));
				}

				//	Optional subject.
				_subjectStr		= _getAttribute(aNode, _ATTRIB_SUBJECT_STR_);
				_fSubSysSub		= XMLSupport.GetBoolAttribute(	aNode, _ATTRIB_SUBSYSSUB_STR_);

				_sendStatus		= 0;
				initializeSend(aNode);
				status			= _sendStatus;
			}
		}
		
		catch (Throwable t)
		{
			status = saveStatus(t);
		}
		
		if (statusStr != null)
			newIntegerSymbol(statusStr, status);
		
		// Success is saved only when nothing failed; a failure status is already saved and is
		// returned as is.
		return status == 0 ? saveStatus(status) : status;
	}
}
