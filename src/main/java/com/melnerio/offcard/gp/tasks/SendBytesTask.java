package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesContentProvider;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * A task that sends raw command bytes to the card. The whole response, status word included, is
 * kept and can be compared against an expected value.
 */
public class SendBytesTask extends Task {
	public interface Xml {
		/**
		 * {@code "http://www.gi-de.com/offcard/gptasks/1.0:ogpt:SendBytesTask"}
		 */
		public static final XmlElementName ElementName =
				new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "SendBytesTask");

		public static final String CommandElementName = "Command";
		public static final String CommandCallbackElementName = "CommandCallback";
		public static final String ExpectedResponseElementName = "ExpectedResponse";
		
		public static final String NameAttributeName = "Name";
	}
	
	private Bytes _command = null;
	private IBytesContentProvider _commandCallback = null;
	private Bytes _expectedResponse = null;
	/**
	 * Transient: holds only the response of the last execution and is null until the task has run.
	 */
	private transient Bytes _response = null;
	
	/**
	 * Constructs a {@link SendBytesTask}.
	 * 
	 * @param command The information of that command must be valid when the task executes.
	 */
	public SendBytesTask(Bytes command) {
		Util.assertParameter(command);
		_command = command;
	}

	/**
	 * Constructs a {@link SendBytesTask}.
	 * 
	 * @param command The information of that command must be valid when the task executes.
	 * @param expectedResponse Response value is compared to expected response value.
	 */
	public SendBytesTask(Bytes command, Bytes expectedResponse) {
		Util.assertParameter(command);
		_command = command;
		_expectedResponse = expectedResponse;
	}

	/**
	 * Constructs a {@link SendBytesTask}.
	 * 
	 * @param command The information of that command must be valid when the task executes.
	 * @param commandCallback Fills the command bytes before the command is sent. Do not use a command callback by specifying {@code null}.
	 * @param expectedResponse Response value is compared to expected response value.
	 */
	public SendBytesTask(Bytes command, IBytesContentProvider commandCallback, Bytes expectedResponse) {
		Util.assertParameter(command);
		if (commandCallback != null) {
			// The callback writes into the command bytes themselves, so the command must be at
			// least as long as the callback needs.
			if (command.getLength() < commandCallback.getMinContainerLength()) throw new IllegalArgumentException("command length too short for command callback parameter");
		}
		_command = command;
		_commandCallback = commandCallback;
		_expectedResponse = expectedResponse;
	}

	/**
	 * Creates a task from XML.
	 * 
	 * @param element The loaded XML element.
	 * @throws XmlLoadException Thrown in error case.
	 */
	public SendBytesTask(Element element) throws XmlLoadException {
		// loadXml fills the bytes in place, so an empty instance must exist before it runs.
		_command = new Bytes();
		loadXml(element);
	}

	/**
	 * Sends the command bytes to the selected applet, updates the channel state for SELECT by AID,
	 * INITIALIZE UPDATE and EXTERNAL AUTHENTICATE commands and checks the expected response.
	 * 
	 * @param engine The engine that provides the selected card applet.
	 * @param state The channel state that is adapted to the sent command.
	 * @throws TerminalException
	 */
	@Override
	protected void internalExecute(ITaskEngine engine, GpChannelState state) throws TerminalException {
		IGpApplet ca = engine.getSelectedCardApplet();
		
		// The header is inspected only when at least four bytes (CLA, INS, P1, P2) are present.
		// Shorter commands are sent without any channel state change.
		if (_command.getLength() >= 4) {
			if ((_command.get(0) == 0x00 || _command.get(0) == 0xA0) && _command.get(1) == 0xA4 &&
				_command.get(2) == 0x04) {
				ca.closeSecureChannel();
				state.setSecured(GpSecureChannel.SecurityLevel.None);
			}
		}
		
		// The SELECT check above sees the bytes before the callback fills them; the checks after
		// the send see them after.
		if (_commandCallback != null) _commandCallback.fill(_command);
		
		_response = ca.send(_command);
		
		if (_command.getLength() >= 4) {
			if ((_command.get(0) == 0x00 || _command.get(0) == 0xA0) && _command.get(1) == 0xA4 &&
				_command.get(2) == 0x04) {
				state.setSelected(null);
			}
			if (_command.get(0) == 0x80 && _command.get(1) == 0x50) state.setSecured(GpSecureChannel.SecurityLevel.None);
			// For EXTERNAL AUTHENTICATE, P1 (byte 2) gives the security level that is recorded.
			if ((_command.get(0) == 0x00 || _command.get(0) == 0x84) && _command.get(1) == 0x82) state.setSecured(GpSecureChannel.SecurityLevel.from(_command.get(2)));
		}
		
		if (_expectedResponse != null) {
			// The comparison covers the complete response, so the expected value must include the
			// status word.
			if (!_expectedResponse.equals(_response)) throw new CardException("Unexpected response bytes");
		}
	}
	
	public Bytes getCommand() {
		return _command;
	}

	public IBytesContentProvider getCommandCallback() {
		return _commandCallback;
	}

	public Bytes getExpectedResponse() {
		return _expectedResponse;
	}

	public Bytes getResponse() {
		return _response;
	}

	@Override
	public void loadXml(Element element) throws XmlLoadException {
		try {
			// Optional fields are reset so that elements absent from this XML do not keep values
			// from an earlier load.
			_commandCallback = null;
			_expectedResponse = null;
			_name = element.getAttribute(Xml.NameAttributeName);
			_command.loadXml(Util.Dom.getElementByTagNameNsAsserted(element, Xml.CommandElementName));
			Element callback = Util.Dom.getElementByTagNameNs(element, Xml.CommandCallbackElementName);
			if (callback != null) {
				_commandCallback = (IBytesContentProvider)ModelTransformer.createModelFromXmlNode(callback);
				if (_command.getLength() < _commandCallback.getMinContainerLength()) throw new XmlLoadException(this, "command length too short for command callback parameter", null);
			}
			Element expectedResponse = Util.Dom.getElementByTagNameNs(element, Xml.ExpectedResponseElementName);
			if (expectedResponse != null) {
				_expectedResponse = new Bytes(expectedResponse);
			}
		} catch (XmlLoadException e) {
			throw e;
		} catch (Exception e) {
			throw new XmlLoadException(this, e);
		}
	}

	@Override
	public Element saveXml(Element parent, String namespaceUri, String prefix, String localName) throws XmlSaveException {
		try {
			Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);
			if (_name.length() > 0) element.setAttribute(Xml.NameAttributeName, _name);
			_command.saveXml(element, namespaceUri, prefix, Xml.CommandElementName);
			if (_commandCallback != null) _commandCallback.saveXml(element, namespaceUri, prefix, Xml.CommandCallbackElementName);
			if (_expectedResponse != null) _expectedResponse.saveXml(element, namespaceUri, prefix, Xml.ExpectedResponseElementName);
			parent.appendChild(element);
			return element;
		} catch (XmlSaveException e) {
			throw e;
		} catch (Exception e) {
			throw new XmlSaveException(this, e);
		}
	}

	@Override
	public void toSourceCode(ITaskCodeGenerationContext context) {
		if (!context.checkState(ICardComponent.Type.Applet, this)) return;

		String bytesClassName = context.addImport(Bytes.class);
		String cmdVariable = "command" + context.getTaskNumber();
		String rspVariable = "response" + context.getTaskNumber();
		// Names carry the task number so that code from several tasks can share one scope.
		String expRspVariable = "expectedResponse" + context.getTaskNumber();
		
		StringBuffer sb = new StringBuffer();
		sb.append(bytesClassName).append(" ").append(cmdVariable).append(" = ");
		sb.append(_command.toSourceCode(context)).append(";\r\n");
		sb.append(bytesClassName).append(" ").append(rspVariable).append(" = ");
		sb.append(context.getApplet()).append(".send(").append(cmdVariable).append(");\r\n");
		if (_expectedResponse != null) {
			String exClassName = context.addException(CardException.class);
			sb.append(bytesClassName).append(" ").append(expRspVariable).append(" = ");
			sb.append(_expectedResponse.toSourceCode(context)).append(";\r\n");
			sb.append("if (!").append(expRspVariable).append(".equals(").append(rspVariable).append(")) {\r\n");
			sb.append(context.getIndent(1)).append("throw new ").append(exClassName).append("(\"Unexpected response bytes\");\r\n");
			sb.append("}");
		}
		context.addTaskCode(sb.toString());
	}

	@Override
	public String toString(boolean result) {
		StringBuffer sb = new StringBuffer();
		if (result) {
			if (_response != null) {
				sb.append("Response: ").append(_response.toString());
			}
		}
		else {
			sb.append("Send bytes, Command: ").append(_command.toString());
		}
		return sb.toString();
	}
}
