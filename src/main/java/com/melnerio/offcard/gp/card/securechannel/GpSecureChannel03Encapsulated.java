package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.card.apdu.IGpApduBuilder;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.DerLength;
import com.melnerio.offcard.util.ResponseApdu;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * GlobalPlatform secure channel encapsulated over the OTA interface instead of using
 * the current APDU channel, i.e. it sends SCP03 commands encapsulated in APDUs to the
 * OTA interface.
 */
public class GpSecureChannel03Encapsulated extends GpSecureChannel {

	private static final BigInteger COUNTER_INCREMENT = new BigInteger("1", 10);
	protected BigInteger _counter = new BigInteger("1", 10);
	// Over the air interface
	protected IChannel _OTAchannel = null;
	protected static GpSecureChannelSessionKeys oldSession = null;
	protected static GpSecureChannelSessionKeys tempSession = null;
	protected Bytes _secureChannelApdu = null;
	// Stores the raw secure channel command used for the OTA send
	private Bytes _secureChannelCommand = null;
	// Sequence counter for messages sent to the SE
	public long _sequenceCounter = 0;
	// Appends a GET RESPONSE command to case 4 commands
	private volatile boolean _appendGetResponse;
	// AID used as context for the card challenge
	private Aid _aid;

	/**
	 * Wraps SCP03 commands for the OTA channel. Session keys come from the caller, and byte 12 of
	 * the secure channel data selects the implementation option.
	 */
	public GpSecureChannel03Encapsulated(final IChannel channel, Bytes secureChannelData, final IGpApduBuilder apduBuilder,
			GpSecureChannel03SessionKeys gpSecureChannel03SessionKeys, final IChannel pOTAchannel, final SecurityLevel pSecurityLevel, final Aid pAid) {

		super(channel, secureChannelData, apduBuilder);
		this._aid = pAid;
		// Initial MAC chaining value: 16 zero bytes, one AES block.
		this._icv = new Bytes(16);
		try {
			// If the data is shorter than 13 bytes, get(12) throws and the option falls back to
			// 0x55.
			this._implementationOption = secureChannelData.get(12);
		} catch (final Exception e) {
			this._implementationOption = 0x55;
		}

		// Use SCP shared data from sender
		this._sessionKeys = gpSecureChannel03SessionKeys;
		this._OTAchannel = pOTAchannel;
		this._level = pSecurityLevel;
		
		if (_sequenceCounter == 0) {
            // Initial sequence counter from the secure channel data
            Bytes lSequenceCounter = secureChannelData.getRight(5).getLeft(3);
            // The starting sequence counter is the 3 bytes that begin 5 bytes before the end of
            // the data. For 32 bytes of data these are bytes 27 to 29.
            this._sequenceCounter = lSequenceCounter.getLong(0, 3);
        }
	}

	/**
	 * This method asserts if the security level is appropriate for the corresponding operation
	 * and throws an exception if not.
	 *
	 * @param pSecurityLevel Corresponding security level
	 * @throws IllegalArgumentException if the security level is not supported.
	 *
	 */
	@Override
	protected void assertSecurityLevel(final SecurityLevel pSecurityLevel) {
		// Authenticated, CMac and CEncCMac are always accepted. Mac and CEncMac need option bit
		// 0x20, and EncMac needs both 0x20 and 0x40. With the fallback 0x55, 0x55 & 0x20 is 0, so
		// those three levels are rejected.
		if (pSecurityLevel == SecurityLevel.Authenticated) {
			return;
		}
		if (pSecurityLevel == SecurityLevel.CMac) {
			return;
		}
		if (pSecurityLevel == SecurityLevel.CEncCMac) {
			return;
		}
		if (pSecurityLevel == SecurityLevel.Mac && (this._implementationOption & 0x20) == 0x20) {
			return;
		}
		if (pSecurityLevel == SecurityLevel.CEncMac && (this._implementationOption & 0x20) == 0x20) {
			return;
		}
		if (pSecurityLevel == SecurityLevel.EncMac && (this._implementationOption & 0x60) == 0x60) {
			return;
		}
		throw new IllegalArgumentException("Security level " + pSecurityLevel + " not supported");
	}

	/**
	 * Method for getting the counter as a 16-byte array.
	 *
	 * @param pMsbSet - Boolean value if the MSB should be set.
	 * @return The counter value.
	 */
	protected Bytes getCounter(final boolean pMsbSet)
	{
		// Produces exactly 16 bytes. Longer values keep their last 16 bytes, and shorter ones are
		// left-padded with zeros. Counter 1 gives 15 zero bytes followed by 01.
		final Bytes lCounter = new Bytes(this._counter, false);
		// make sure the counter is a 16 bytes value
		// ==> convert into 16 bytes
		if (lCounter.getLength() > 16) {
			lCounter.remove(0, (lCounter.getLength() - 16));
		}
		if (lCounter.getLength() < 16) {
			lCounter.insert(0, (16 - lCounter.getLength()), 0);
		}
		if (pMsbSet) {
			// Overwrites the whole first byte rather than OR-ing it. The response counter 80 00 ..
			// 00 01 differs from the command counter only in its first byte.
			lCounter.set(0, 0x80);
		}
        // Finally return the counter
		return lCounter;
	}

	/**
	 * @return The protocol identifier for GP secure channels over OTA, i.e. 3
	 */
	@Override
	public int getProtocolIdentifier() {
		return Protocol.Scp03;
	}

	/**
	 * Sets whether a GET RESPONSE command is appended to commands with data.
	 *
	 * @param appendGetResponse true to append a GET RESPONSE command
	 */
	public void setCase4Mode(final boolean appendGetResponse) {
		_appendGetResponse = appendGetResponse;
	}

	/**
	 * This method sends a secure APDU command, according to SCP03.
	 *
	 * @param command The secure APDU command.
	 * @return The secured response APDU.
	 * @throws TerminalException
	 */
	@Override
	protected ResponseApdu internalSend( CommandApdu command) throws TerminalException {
		// Each pass sends one OTA message: a fresh authentication prefix followed by the secured
		// APDU. Only responses with status 9000 are collected.
		ResponseApdu lRspApdu = null;
		ResponseApdu encapsulatedRsp = new ResponseApdu();
		ResponseApdu lastResponse = new ResponseApdu();
		Bytes lSessionRMacKeyValue = null;
		Bytes lSessionCEncKeyValue = null;
		Bytes lTmpICV = null;
		int lCase = 0;
		command = new CommandApdu(command.toBytes());
		// handle case 4 commands
		do {
			final CommandApdu lCommand = new CommandApdu(command);
			// Check for command case. If Case4 command then remove le field.
			// CASE 4 COMMAND
			if ((lCommand.getData().getLength() > 0) && lCommand.isLePresent()) {
				lCommand.unsetLe();
				command = new CommandApdu(lCommand.toBytes());
				// Case 2 command.
			} else if ((lCommand.getData().getLength() == 0) && lCommand.isLePresent()) {
				// Case 2 commands keep their Le when the level's encoding is 0.
				lCase = 2;
				if (this._level.getEncoded() != 0) {
					lCommand.unsetLe();
					command = new CommandApdu(lCommand.toBytes());
				}
			}
			// CAPDU is encrypted and/or MACed.
			CommandApdu scCommand = command;
			// Must come before encryption and C-MAC. It regenerates the session keys and the ICV
			// that both of them use.
			this._secureChannelCommand = getSecureChannelCommand();
			if (this._level.usesCEnc() && command.getData().getLength() > 0) {
				final Bytes lEncData = this._sessionKeys.encryptCommandData(command.getData(), getCounter(false));
				scCommand.getData().assign(lEncData);
			}
			if (this._level.usesCMac()) {
				scCommand = getCMacApdu(scCommand);
			}
			Bytes lRsp = null;
			// Over the air channel present then forward APDU instead of sending it directly to the
			// secure element.
			if (this._OTAchannel != null) {
				if (command.getData().getLength() > 0) {
					// Prepare the command to be sent to the Secure Element over the
					// Secure APDU Channel
					this._secureChannelCommand = this._secureChannelCommand.append((scCommand.toBytes()));
					// Check if Case4mode
					if (_appendGetResponse) {
						// When case-4 mode is on, a GET RESPONSE with Le 00 follows the secured
						// command in the same OTA message.
						this._secureChannelCommand = this._secureChannelCommand.append(new Bytes("00 C0 00 00 00"));
					}
				} else if (lCase == 2) {
					// Prepare the command to be sent to the Secure Element over the
					// Secure APDU Channel
					this._secureChannelCommand = this._secureChannelCommand.append((scCommand.toBytes()));
				}
				// Send the reformatted command over the OTA interface
				lRsp = _OTAchannel.send(this._secureChannelCommand);
				// Extract the response
				lRspApdu = new ResponseApdu(lRsp);
				if (lRspApdu.getStatusWord() == 0x9000) {
					// commands may be split into segments,
					// so the responses of all segments are collected as 1 response apdu.
					encapsulatedRsp = encapsulatedRsp.append(lRspApdu);
					// Remove R-MAC element from the response encapsulated APDU
					if (this._level.usesRMac()) {
						// Drops the last 8 bytes of the accumulated data, which hold the R-MAC.
						// With 20 bytes accumulated, 12 remain.
						final int lMacOffset = (encapsulatedRsp.getData().getLength() - 8);
						encapsulatedRsp = new ResponseApdu(encapsulatedRsp.getData().getLeft(lMacOffset), lRspApdu.getStatusWord());
					}
					lastResponse = lRspApdu;
					// store the metadata in case the next segment throws error.
					lTmpICV = this._icv;
					lSessionRMacKeyValue = ((GpSecureChannel03SessionKeys) this._sessionKeys).get_sessionRMacKeyValue();
					lSessionCEncKeyValue = this._sessionKeys.get_sessionCEncKeyValue();
					// The whole command data was carried by this message.
					command.getData().remove(0, command.getData().getLength());
				}
				if (lCase != 2) {
					// Later passes for commands other than case 2 are sent with P2 = 3.
					command.setP2(3);
				}
			}
		} while ((command.getData().getLength() > 0) && (lRspApdu.getStatusWord() == 0x9000));
		//in-case any segment throws error, revert back the saved meta data.
		if (lRspApdu.getStatusWord() != 0x9000) {
			((GpSecureChannel03SessionKeys) this._sessionKeys).set_sessionRMacKeyValue(lSessionRMacKeyValue);
			this._sessionKeys.set_sessionCEncKeyValue(lSessionCEncKeyValue);
			this._icv = lTmpICV;
		}
		// R-MAC verification and decryption run only on the last successful response. For case 2
		// the checked response is returned; otherwise the accumulated data is returned, and this
		// call only raises on failure. A failing OTA status is returned as that error response.
		final ResponseApdu lResponse = responseCheckSCP03(lastResponse);
		if (lCase == 2) {
			encapsulatedRsp = lResponse;
		}
		return (lRspApdu.getStatusWord() != 0x9000) ? lRspApdu : encapsulatedRsp;
	}

	/**
	 * This method sets the security level according to SCP03.
	 *
	 * @param pSecurityLevel The security level.
	 */
	@Override
	protected void setSecurityLevel(final SecurityLevel pSecurityLevel) {
		// Reserves APDU space for security: 8 bytes for the C-MAC, plus up to 16 bytes of padding
		// when the data is also encrypted.
		this._level = pSecurityLevel;
		if (pSecurityLevel.usesCMac()) {
			if (pSecurityLevel.usesCEnc()) {
				this._apduBuilder.setMaxSecureDataLength(16 + 8);
			} else {
				this._apduBuilder.setMaxSecureDataLength(8);
			}
		} else {
			this._apduBuilder.setMaxSecureDataLength(0);
		}
	}

	// *****************************************************************************************
	@Override
	public void initializeAuthentication(final IGpSecureChannelKeySet keySet) {
	}

	/**
	 * This method constructs the authentication format for SCP03: an INITIALIZE UPDATE
	 * command, a GET RESPONSE header and an EXTERNAL AUTHENTICATE command.
	 *
	 * @return Bytes The secure channel command with the host challenge and the host cryptogram
	 */
	public Bytes getSecureChannelCommand() throws TerminalException {

		// The counter is incremented before use, so the first message carries the constructor's
		// value plus 1.
		this._sequenceCounter += 1;
		long lSequenceCounterInc = _sequenceCounter;
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);
		try {
			// DataOutputStream writes the long as 8 big-endian bytes. Only the low 3 bytes are
			// kept below, so values above 0xFFFFFF wrap in what is sent.
			dos.writeLong(lSequenceCounterInc);
			dos.close();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		final Bytes lSequenceCounterIncTemp = new Bytes(baos.toByteArray());
		final Bytes pIsdPSequnceCounter = lSequenceCounterIncTemp.getRight(3);
		// A new random host challenge per call means every message uses new session keys.
		final Bytes lHostChallenge = Cryptography.getInstance().getRandom(8);
		final Bytes pIsdPAid = new Bytes(this._aid.toByteArray());
		CommandApdu iniUpdateCmd = this._apduBuilder.getInitializeUpdateApdu(0x30, 0, lHostChallenge);
		final Bytes lExternalAuthenticateCmd  = createExternalAuthenticateCommand(lHostChallenge, pIsdPAid, pIsdPSequnceCounter);		
		// Order of the message: INITIALIZE UPDATE, then C0 00 00 1C, then EXTERNAL AUTHENTICATE.
		return (iniUpdateCmd.toBytes()).append(new Bytes("C0 00 00 1C")).append(lExternalAuthenticateCmd);
	}
	
	/**
	 * This method creates and returns the external authentication command as follows:
	 * Class Byte (CLA): 84
	 * Instruction Byte (INS): 82
	 * Parameter Byte 1 (P1): Set here with the chosen security level 
	 * i.e. CMAC, CENC+CMAC or RENC+ RMAC+ CENC+CMAC
	 * Parameter Byte 2 (P2): 00
	 * CDATA = host cryptogram(8) | C-MAC(8)
	 *
	 * @param pHostRandomChallenge as Bytes
	 * @param pIsdPAid the AID used for the card challenge context
	 * @param pIsdPSequnceCounter the sequence counter used for the card challenge context
	 * @return the external authenticate command
	 * @throws TerminalException 
	 */
	public Bytes createExternalAuthenticateCommand(final Bytes pHostRandomChallenge, final Bytes pIsdPAid,
			final Bytes pIsdPSequnceCounter) throws TerminalException {
		// Builds 84 82 P1 00 | Lc | host cryptogram (8) | C-MAC (8). As a side effect it
		// regenerates the session keys and sets _icv.
		byte[] lExternalAuthenticateCommand = null;
		final byte[] lP2 = new byte[1];
		// Bytes allocation for C-MAC
		final byte[] lCMacToBeUsed = new byte[8];
		final byte[] lHostCryptogram = new byte[8];
		final byte[] lSingleByteArray = new byte[1];
		final byte[] lSixteenByteArray = new byte[16];
		try {
			final Bytes lContextForCardChallenge = new Bytes(Bytes.combineByteArrays(pIsdPSequnceCounter.toByteArray(), pIsdPAid.toByteArray()));
			// The card challenge is computed on the host side: KDF constant 2 with 0x40 bits (64)
			// over the static ENC key, using context sequence counter (3) | AID. The left 8 bytes
			// are kept.
			final Bytes lCardChallengeTemp = ((GpSecureChannel03SessionKeys) this._sessionKeys).kdfInCounterMode(this._sessionKeys.getKeySet().getScEncKeyValue(), 2, 0x40, lContextForCardChallenge);
			final Bytes lCardChallenge = lCardChallengeTemp.getLeft(8);
			// The 16-byte context, host challenge | card challenge, is shared by the session keys
			// and the host cryptogram.
			final Bytes lSecondContext = new Bytes(Bytes.combineByteArrays(pHostRandomChallenge.toByteArray(), lCardChallenge.toByteArray()));
			((GpSecureChannel03SessionKeys) this._sessionKeys).generateSessionKeys(lSecondContext);
			final Bytes lHostCryptogramTmp = ((GpSecureChannel03SessionKeys) this._sessionKeys)
					.kdfInCounterMode(((GpSecureChannel03SessionKeys) this._sessionKeys)._sessionCMacKeyValue, 1, 0x40, lSecondContext);
			System.arraycopy(lHostCryptogramTmp.toByteArray(), 0, lHostCryptogram, 0, lHostCryptogram.length);
			// Calculate LC
			final int lLc = lHostCryptogram.length + 8;
			final byte[] lExternalAuthenticateLcc = DerLength.getDERCodedLength(lLc);
			System.out.println("Lcc (Length) Value for MAC Input : " + (new Bytes(lExternalAuthenticateLcc)));
			// Class byte
			final int lClaMac = 0b10000100;
			final byte[] lClassByte = DerLength.intToByteArray(lClaMac, true);
			// Instruction byte
			final int lInexternal_authenticate = IGpApduBuilder.Ins.ExternalAuthenticate;
			final byte[] lTagByte = DerLength.intToByteArray(lInexternal_authenticate, true);
			// Parameter Byte 1 : P1 (set here with the chosen security level i.e.
			// CMAC, CENC+CMAC or RENC+ RMAC+ CENC+CMAC)
			final byte[] lP1 = (this._level.getEncoded() == 0) ? lSingleByteArray : DerLength.intToByteArray(this._level.getEncoded(), true);
			// Combine the Header
			final byte[] lExternalAuthenticateCommandHeader = DerLength.combineByteArrays(lClassByte, lTagByte, lP1, lP2);
			// Calculate C-MAC
			final byte[] llExternalAuthenticateCommandCmacInput = DerLength.combineByteArrays(lSixteenByteArray, lExternalAuthenticateCommandHeader,
					lExternalAuthenticateLcc, lHostCryptogram);
			// The MAC input starts with 16 zero bytes as the chaining value. The full 16-byte CMAC
			// is kept as _icv for the next command MAC, but only 8 bytes are sent.
			this._icv = Cryptography.getInstance().mac("AESCMAC", this._sessionKeys._sessionCMacKeyValue, null,
					new Bytes(llExternalAuthenticateCommandCmacInput));
			System.arraycopy(this._icv.toByteArray(), 0, lCMacToBeUsed, 0, 8);
			// Create external Authenticate Command
			lExternalAuthenticateCommand = DerLength.combineByteArrays(lExternalAuthenticateCommandHeader, lExternalAuthenticateLcc,
					lHostCryptogram, lCMacToBeUsed);
			System.out.println("lExternalAuthenticateCommand with MAC : " + (new Bytes(lExternalAuthenticateCommand)));
		}catch (Exception e) {
			// Any failure surfaces as a TerminalException that carries only the cause's message.
			throw new TerminalException("Exception occured in createExternalAuthenticateCommand:"+e.getMessage());
		}
		return new Bytes(lExternalAuthenticateCommand);
	}

	@Override
	public Bytes decryptData(final Bytes cipherData) {
		return null;
	}

	@Override
	protected ResponseApdu internalChainingSend( final CommandApdu command, final Bytes mac) throws TerminalException {
		return null;
	}

	/**
	 * This method verifies a response MAC, according to SCP03.
	 *
	 * @param response The response APDU. The MAC is removed from the data.
	 * @return The verified response APDU.
	 */
	protected ResponseApdu getVerifiedResponse( final ResponseApdu response) throws TerminalException {
		// Responses without data carry no R-MAC and are returned unchecked.
		if (response.getData().getLength() == 0) {
			return response;
		}
		// The input includes the status word, which verifyResponseMac expects at the end.
		final Bytes lResponseData = this._sessionKeys.verifyResponseMac(response.toBytes(), this._icv);
		return new ResponseApdu(lResponseData, response.getStatusWord());
	}
	
	
	/**
	 * Verifies the R-MAC and decrypts the response data as required by the security level.
	 *
	 * @param rsp the response APDU
	 * @return the verified and decrypted response APDU
	 * @throws TerminalException
	 */
	private ResponseApdu responseCheckSCP03(final ResponseApdu rsp) throws TerminalException {
		ResponseApdu lRspApdu = rsp;
		try {
			// Verify RMAC
			if (this._level.usesRMac()) {
				// The R-MAC is checked over the encrypted data, so it must be verified before
				// decryption.
				lRspApdu = getVerifiedResponse(rsp);
			}
			// Verify REnc
			if (this._level.usesREnc() && lRspApdu.getData().getLength() > 0) {
				final Bytes lDecData = this._sessionKeys.decryptResponseData(lRspApdu.getData(), getCounter(true));
				lRspApdu.getData().assign(lDecData);
			}
		} finally {
			// if error response is received, then the counter is reset to 1
			if (lRspApdu.getStatusWord() != 0x9000) {
				// Runs even when verification throws, so any non-9000 response resets the counter
				// to 1.
				this._counter = new BigInteger("1", 10);
			}
		}
		return lRspApdu;
	}
	@Override
	public void close() {
		// Setting the level to None also sets the reserved secure data length to 0.
		setSecurityLevel(SecurityLevel.None);
	}
	

}
