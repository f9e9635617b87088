/*
 * Combines a contact (APDU) terminal and a contactless (HCI) terminal that share one
 * multi-interface IFD simulator resource, all chosen by a three-part subtype. The constructor
 * obtains the shared resource from Factory, keyed by class name and subtype, then builds both
 * single-interface terminals from it. Configuration goes only to the shared resource. The whole
 * terminal counts as closed once the base or any of its three parts is closed, and from then on
 * the accessors throw IllegalStateException.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Factory;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.etsi.APDU_HCI_Terminal;

public class IFDSIM_APDU_HCI_Terminal extends APDU_HCI_Terminal<IFDSIMTerminalSession, ByteCommand, ByteResponse, ByteResponse>
	implements Configurable {

	/** IFDSIMハンドリングクラス。 */
	private IFDSIMMultiInterfaceTerminal ifdsimTerminal;
	/** ISO7816の接触型インターフェースの端末オブジェクト。 */
	private IFDSIMAPDUTerminal<?> contactedTerminal;
	/** ISO14443の非接触型インターフェースの端末オブジェクト。 */
	private IFDSIMHCITerminal contactlessTerminal;


	/** このクラスの新しいインスタンスをサブタイプで初期化します。
	 * @param subtype 端末のサブタイプ
	 * @throws IllegalArgumentException サブタイプがフォーマット<i>APDU-terminal</i>/<i>HCI-terminal</i>/<i>terminal-type</i>に従っていない場合
	 */
	public IFDSIM_APDU_HCI_Terminal(@LogFormat(prefix="subtype=") String subtype) {
		super(subtype);
		final String terminalName = ClassUtil.getSimpleClassName(getClass());
		// The limit of 3 keeps any further slashes in the type part, so "a/b/c/d" gives type
		// "c/d", while "a/b" gives two parts and is rejected.
		final String[] split = subtype.split("/", 3);
		if (split.length != 3) {
			throw new IllegalArgumentException(terminalName + ": subtype \"" + subtype + "\" is not of form \"<APDU-terminal>/<HCI-terminal>/<terminal-type>\"");
		}

		// see if we need to create the multi-interface-terminal resource as well
		ifdsimTerminal = Factory.getInstance(IFDSIMMultiInterfaceTerminal.class, terminalName + '|' + subtype);
		// The first part names the APDU terminal and the second names the HCI terminal; both take
		// the shared third part as their type.
		contactedTerminal = createSingleInterfaceTerminal(ifdsimTerminal, IFDSIMAPDUTerminal.class, split[0], split[2]);
		contactlessTerminal = createSingleInterfaceTerminal(ifdsimTerminal, IFDSIMHCITerminal.class, split[1], split[2]);
	}


	@Override
	@NotLogged
	public void configure(final ConfigSection mySection, final Configuration allConfig) {
		ifdsimTerminal.configure(mySection, allConfig);
	}


	/** {@inheritDoc} */
	@Override
	public synchronized void close() {
		if (!isClosed()) {
			try {
				// If one of these closes throws, the closes after it are skipped, but the finally
				// block still closes the base and drops all three references.
				ifdsimTerminal.close();
				contactedTerminal.close();
				contactlessTerminal.close();
			} finally {
				try {
					// Errors from the base close are swallowed so that the fields are still
					// nulled.
					super.close();
				} catch (Exception x) {}
				ifdsimTerminal = null;
				contactedTerminal = null;
				contactlessTerminal = null;
			}
		}
	}


	/** {@inheritDoc} */
	@Override
	@NotLogged
	public synchronized boolean isClosed() {
		// After a close the fields are null, but the base then reports closed, so the short
		// circuit stops before any null field is dereferenced.
		boolean result = super.isClosed() || ifdsimTerminal.isClosed() || contactedTerminal.isClosed() || contactlessTerminal.isClosed();

		// Closing a single part closes the whole terminal here, but only once, while the base is
		// still open.
		if (result && !super.isClosed()) {
			try {
				if (!ifdsimTerminal.isClosed()) {
					ifdsimTerminal.close();
				}
				if (!contactedTerminal.isClosed()) {
					contactedTerminal.close();
				}
				if (!contactlessTerminal.isClosed()) {
					contactlessTerminal.close();
				}
			} finally {
				try {
					super.close();
				} catch (Exception x) {}
				ifdsimTerminal = null;
				contactedTerminal = null;
				contactlessTerminal = null;
			}
		}
		return result;
	}


	/** {@inheritDoc} */
	@Override
	@NotLogged
	public synchronized String getTerminalVersion() {
		if (isClosed()) {
			throw new IllegalStateException(toString() + " is closed");
		}

		// If both versions are "1.0", "1.0" is returned; if they are "1.0" and "2.0", the IFD
		// version is returned; any exception gives "".
		try {
			final String isoTerminalVersion = contactedTerminal.getTerminalVersion();
			final String nfcTerminalVersion = contactlessTerminal.getTerminalVersion();
			// Only return ISO terminal version if it is equal to NFC terminal version.
			// If they differ, the IFD's version is returned instead.
			return ((isoTerminalVersion != null) && isoTerminalVersion.equals(nfcTerminalVersion)) ? isoTerminalVersion : ifdsimTerminal.getTerminalVersion();
		} catch (Exception x) {
			return "";
		}
	}


	/** {@inheritDoc} */
	@Override
	public synchronized IFDSIMTerminalSession createTerminalSession(TestContext context) {
		return super.createTerminalSession(context);
	}


	/** {@inheritDoc} */
	@Override
	@NotLogged
	public synchronized IFDSIMAPDUTerminal<?> getContactedInterface() {
		// This check may itself close the whole terminal if one part has been closed.
		if (isClosed()) {
			throw new IllegalStateException(toString() + " is closed");
		}

		return contactedTerminal;
	}


	/** {@inheritDoc} */
	@Override
	@NotLogged
	public synchronized IFDSIMHCITerminal getContactlessInterface() {
		if (isClosed()) {
			throw new IllegalStateException(toString() + " is closed");
		}

		return contactlessTerminal;
	}

}
