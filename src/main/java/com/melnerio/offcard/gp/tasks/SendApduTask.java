package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.BasicBytesFormatter;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.IBytesContentProvider;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * A task that sends an APDU command to the card.
 * <p>
 * The task contains the command APDU that has to be sent to the card and optional expected results:
 * <ul>
 * <li>the response status word and response data can be checked by the task
 * <li>the command data can be filled by a command callback before the command is sent
 * <li>the response APDU is accessible after the task has been executed
 * </ul>
 */
public class SendApduTask extends Task {
	/**
	 * XML element and attribute names.
	 */
	public interface Xml {
		/**
		 * {@code "http://www.gi-de.com/offcard/gptasks/1.0:ogpt:SendApduTask"}
		 */
		public static final XmlElementName ElementName =
				new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "SendApduTask");
		public static final String AnswerElementName = "Answer";
		public static final String CommandElementName = "Command";
		public static final String CommandCallbackElementName = "CommandCallback";
		public static final String ResponseDataElementName = "Data";
		public static final String SwElementName = "Sw";
		
		public static final String NameAttributeName = "Name";
	}

	/**
	 * Marker format: passing an instance to toString(boolean, ITaskFormat) selects the multi-line
	 * output with 16 bytes per line. Any other format falls back to the single-line text.
	 */
	public static class MultiLineTaskInfoFormat implements ITaskFormat {}
	
	private CommandApdu _command = null;
	private IBytesContentProvider _commandCallback = null;
	private Bytes _expectedData = null;
	/**
	 * -1 means no status word check. Any negative value disables the check, and saveXml then
	 * writes no Sw element.
	 */
	private int _expectedSw = -1;
	/**
	 * Transient: holds only the response of the last execution. It is null until the task has run
	 * and is never part of the saved XML.
	 */
	private transient ResponseApdu _response = null;
	
	/**
	 * Constructs a {@link SendApduTask}.
	 * 
	 * @param command The information of that command must be valid when the task executes.
	 */
	public SendApduTask(CommandApdu command) {
		// The command is kept by reference, not copied, so later changes to it by the caller are
		// visible when the task executes.
		Util.assertParameter(command);
		_command = command;
	}

	/**
	 * Constructs a {@link SendApduTask}.
	 * 
	 * @param command The information of that command must be valid when the task executes.
	 * @param expectedData The command response data must be equal to the expected data. Omit the check by using {@code null} as value.
	 * @param expectedSw Status word the command has to return. Check disabled if expected sw is negative.
	 */
	public SendApduTask(CommandApdu command, Bytes expectedData, int expectedSw) {
		Util.assertParameter(command);
		_command = command;
		_expectedData = expectedData;
		_expectedSw = expectedSw;
	}

	/**
	 * Constructs a {@link SendApduTask}.
	 * 
	 * @param command The information of that command must be valid when the task executes.
	 * @param commandCallback Fills the command data before the command is sent. Do not use a command callback by specifying {@code null}.
	 * @param expectedData The command response data must be equal to the expected data. Omit the check by using {@code null} as value.
	 * @param expectedSw Status word the command has to return. Check disabled if expected sw is negative.
	 */
	public SendApduTask(CommandApdu command, IBytesContentProvider commandCallback, Bytes expectedData, int expectedSw) {
		Util.assertParameter(command);
		if (commandCallback != null) {
			// The callback writes into the existing command data, so that data must already be at
			// least as long as the callback needs. Checking here makes a short command fail at
			// construction rather than during execution.
			if (command.getData().getLength() < commandCallback.getMinContainerLength()) throw new IllegalArgumentException("command data length too short for command callback parameter");
		}
		_command = command;
		_commandCallback = commandCallback;
		_expectedData = expectedData;
		_expectedSw = expectedSw;
	}

	/**
	 * Creates a task from XML.
	 * 
	 * @param element The loaded XML element.
	 * @throws XmlLoadException Thrown in error case.
	 */
	public SendApduTask(Element element) throws XmlLoadException {
		// loadXml fills the command in place, so an empty command must exist before it runs.
		_command = new CommandApdu();
		loadXml(element);
	}

	/**
	 * Sends the command to the selected applet, updates the channel state for SELECT by AID,
	 * INITIALIZE UPDATE and EXTERNAL AUTHENTICATE commands and checks the expected results.
	 * 
	 * @param engine The engine that provides the selected card applet.
	 * @param state The channel state that is adapted to the sent command.
	 * @throws TerminalException
	 */
	@Override
	protected void internalExecute(ITaskEngine engine, GpChannelState state) throws TerminalException {
		IGpApplet ca = engine.getSelectedCardApplet();

		// SELECT by AID (INS A4, P1 04) with CLA 00 or A0 ends any open secure channel on the
		// card. The local channel is therefore closed and the level reset before the command is
		// sent. This happens even if the send later fails.
		if ((_command.getCla() == 0x00 || _command.getCla() == 0xA0) && _command.getIns() == 0xA4 &&
			_command.getP1() == 0x04) {
			ca.closeSecureChannel();
			state.setSecured(GpSecureChannel.SecurityLevel.None);
		}
		
		// The callback overwrites the command data in place on every execution, so the stored
		// command keeps the last filled value.
		if (_commandCallback != null) _commandCallback.fill(_command.getData());
		
		_response = ca.send(_command);
		
		// The selection is cleared only after send returns. If send throws, the recorded selection
		// is left as it was.
		if ((_command.getCla() == 0x00 || _command.getCla() == 0xA0) && _command.getIns() == 0xA4 &&
			_command.getP1() == 0x04) {
			state.setSelected(null);
		}
		// INITIALIZE UPDATE starts a new session that is not yet authenticated, so the recorded
		// level drops to none.
		if (_command.getCla() == 0x80 && _command.getIns() == 0x50) state.setSecured(GpSecureChannel.SecurityLevel.None);
		// EXTERNAL AUTHENTICATE carries the requested security level in P1, which becomes the
		// recorded level.
		if ((_command.getCla() == 0x00 || _command.getCla() == 0x84) && _command.getIns() == 0x82) state.setSecured(GpSecureChannel.SecurityLevel.from(_command.getP1()));
		
		// Expectations are checked only after the channel state has been updated, so a mismatch
		// throws but leaves the state as the command implies.
		if (_expectedSw >= 0) _response.checkStatus(_expectedSw, null);
		if (_expectedData != null) {
			// Only the response data is compared here; the status word is covered by the check
			// above.
			if (!_expectedData.equals(_response.getData())) throw new CardException("Unexpected response data");
		}
	}

	public CommandApdu getCommandApdu() {
		return _command;
	}

	public IBytesContentProvider getCommandCallback() {
		return _commandCallback;
	}

	public Bytes getExpectedData() {
		return _expectedData;
	}

	public int getExpectedSw() {
		return _expectedSw;
	}

	public ResponseApdu getResponseApdu() {
		return _response;
	}

	@Override
	public void loadXml(Element element) throws XmlLoadException {
		try {
			// Optional fields are reset first so that elements absent from this XML do not keep
			// values from an earlier load.
			_commandCallback = null;
			_expectedData = null;
			_expectedSw = -1;
			_name = element.getAttribute(Xml.NameAttributeName);
			// The Command element is required; CommandCallback and Answer are optional.
			_command.loadXml(Util.Dom.getElementByTagNameNsAsserted(element, Xml.CommandElementName));
			Element callback = Util.Dom.getElementByTagNameNs(element, Xml.CommandCallbackElementName);
			if (callback != null) {
				_commandCallback = (IBytesContentProvider)ModelTransformer.createModelFromXmlNode(callback);
				// Same length rule as the constructor, reported as a load error instead.
				if (_command.getData().getLength() < _commandCallback.getMinContainerLength()) throw new XmlLoadException(this, "command data length too short for command callback parameter", null);
			}
			Element answer = Util.Dom.getElementByTagNameNs(element, Xml.AnswerElementName);
			if (answer != null) {
				Element responseData = Util.Dom.getElementByTagNameNs(answer, Xml.ResponseDataElementName);
				if (responseData != null) _expectedData = new Bytes(responseData);
				Element expectedSw = Util.Dom.getElementByTagNameNs(answer, Xml.SwElementName);
				// The Sw element holds bytes read as an integer. saveXml writes the value as two
				// bytes, so 0x6A82 round-trips as 6A 82.
				if (expectedSw != null) _expectedSw = new Bytes(expectedSw).toInt();
			}
		} catch (XmlLoadException e) {
			// Load errors are passed on unchanged; any other exception is wrapped so callers only
			// see XmlLoadException.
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
			String cmdName = _command.getName();
			if (cmdName.length() > 0) {
				// The command's own name is blanked so it is not written inside the Command
				// element, then restored on the object afterwards.
				_command.setName("");
				_command.saveXml(element, namespaceUri, prefix, Xml.CommandElementName);
				_command.setName(cmdName);
			}
			else {
				_command.saveXml(element, namespaceUri, prefix, Xml.CommandElementName);
			}
			if (_commandCallback != null) _commandCallback.saveXml(element, namespaceUri, prefix, Xml.CommandCallbackElementName);
			// The Answer element is written only when at least one expectation is set. This
			// matches loadXml, which treats a missing Answer as no checks.
			if (_expectedData != null || _expectedSw >= 0) {
				Element answer = Util.Dom.createElementNs(element, namespaceUri, prefix, Xml.AnswerElementName);
				if (_expectedData != null) _expectedData.saveXml(answer, namespaceUri, prefix, Xml.ResponseDataElementName);
				if (_expectedSw >= 0) {
					Bytes expectedSw = new Bytes(2).setLong(0, _expectedSw, 2);
					expectedSw.saveXml(answer, namespaceUri, prefix, Xml.SwElementName);
				}
				element.appendChild(answer);
			}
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
		// When the context's applet state check fails, this task contributes no code.
		if (!context.checkState(ICardComponent.Type.Applet, this)) return;

		String bytesClassName = context.addImport(Bytes.class);
		String cmdClassName = context.addImport(CommandApdu.class);
		String rspClassName = context.addImport(ResponseApdu.class);
		// Variable names carry the task number so that the code of several tasks can share one
		// scope without name clashes.
		String cmdVariable = "command" + context.getTaskNumber();
		String rspVariable = "response" + context.getTaskNumber();
		String expDataVariable = "expectedData" + context.getTaskNumber();
		
		StringBuffer sb = new StringBuffer();
		sb.append(cmdClassName).append(" ").append(cmdVariable).append(" = ");
		sb.append(_command.toSourceCode(context)).append(";\r\n");
		sb.append(rspClassName).append(" ").append(rspVariable).append(" = ");
		sb.append(context.getApplet()).append(".send(").append(cmdVariable).append(");\r\n");
		// Emitted as a hex literal, e.g. an expected SW of 0x9000 produces "checkStatus(0x9000,
		// null);".
		if (_expectedSw >= 0) sb.append(rspVariable).append(".checkStatus(0x").append(Integer.toHexString(_expectedSw)).append(", null);\r\n");
		if (_expectedData != null) {
			String exClassName = context.addException(CardException.class);
			sb.append(bytesClassName).append(" ").append(expDataVariable).append(" = ");
			sb.append(_expectedData.toSourceCode(context)).append(";\r\n");
			sb.append("if (!").append(expDataVariable).append(".equals(").append(rspVariable).append(".getData())) {\r\n");
			sb.append(context.getIndent(1)).append("throw new ").append(exClassName).append("(\"Unexpected response data\");");
			sb.append("}");
		}
		context.addTaskCode(sb.toString());
	}

	@Override
	public String toString(boolean result) {
		StringBuffer sb = new StringBuffer();
		if (result) {
			if (_response != null) {
				sb.append("SW: ").append(_response.getStatusHexString());
				if (!_response.getData().isEmpty()) sb.append("; Data: ").append(_response.getData().toString());
			}
		}
		else {
			sb.append("Send APDU, Command header: ");
			// The first four bytes are the header: CLA, INS, P1, P2.
			sb.append(_command.toBytes().getLeft(4).toString());
			if (!_command.getData().isEmpty()) sb.append("; Data: ").append(_command.getData().toString());
			if (_commandCallback != null) sb.append("; User input: ").append(_commandCallback.toString());
		}
		return sb.toString();
	}

	@Override
	public String toString(boolean result, ITaskFormat info) {
		if (info instanceof MultiLineTaskInfoFormat) {
			BasicBytesFormatter formatter = new BasicBytesFormatter();
			formatter.setBytesPerLine(16);
			formatter.setLineIndent("  ");
			
			StringBuffer sb = new StringBuffer();
			if (result) {
				if (_response != null) {
					sb.append("SW: ");
					sb.append(_response.getStatusHexString());
					if (!_response.getData().isEmpty()) {
						sb.append("\r\n");
						sb.append("Data:\r\n");
						sb.append(_response.getData().toString(formatter));
					}
				}
			}
			else {
				sb.append("Send APDU:\r\n");
				sb.append("Command header:");
				sb.append(_command.toBytes().getLeft(4).toString());
				if (!_command.getData().isEmpty()) {
					sb.append("\r\n");
					sb.append("Data:\r\n");
					sb.append(_command.getData().toString(formatter));
				}
				if (_commandCallback != null) {
					sb.append("\r\n");
					sb.append("User input:\r\n");
					sb.append(_commandCallback.toString());
				}
			}
			return sb.toString();
		}
		return toString(result);
	}
}
