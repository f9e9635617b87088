/*
 * Stand-in for a GlobalPlatform smart card (a device) used by the project's tools and tests: the
 * card's command processing (issuer security domain, registry of load files and applet instances,
 * logical channels, echoing applet instances, blank-chip completion commands). Written from what
 * the project's host code sends and checks. Not a real card. VERIFY EEPROM answers 9000 without
 * checking the MAC it is sent.
 */
package stubs.card;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The card: {@link #process} takes a command APDU and gives the response APDU.
 */
final class Card
{
	/** T=1 only; historical bytes: compact TLV card issuer's data "GP-STUB1". */
	static final byte[] ATR = withTck(hex("3B 8A 81 31 FE 45 80 58 47 50 2D 53 54 55 42 31"));

	private static final int KIND_ISD = 0;
	private static final int KIND_LOAD_FILE = 1;
	private static final int KIND_INSTANCE = 2;
	/** Response data per GET STATUS command; the rest follows after 6310. */
	private static final int STATUS_CHUNK = 224;

	/** An entry of the card's registry. */
	private static final class Entry
	{
		final int kind;
		final byte[] aid;
		int state;
		byte[] privileges;
		byte[] loadFileAid;
		byte[] sdAid;
		final List<byte[]> modules = new ArrayList<byte[]>();

		Entry(int kind, byte[] aid, int state, byte[] privileges)
		{
			this.kind = kind;
			this.aid = aid;
			this.state = state;
			this.privileges = privileges;
		}

		boolean isSecurityDomain()
		{
			return kind == KIND_ISD || (kind == KIND_INSTANCE && (privileges[0] & 0x80) != 0);
		}
	}

	/** A logical channel. */
	private static final class Channel
	{
		Entry selected;
		SecureChannel session;
		LinkedList<byte[]> statusPending;
		byte[] pendingResponse;
	}

	private final boolean blank;
	/** Blank chip: the one password VERIFY CHIP PASSWORD accepts. */
	private final byte[] chipPassword;
	private final int scp;
	private final int option;
	private final Entry isd;
	private final List<Entry> registry = new ArrayList<Entry>();
	private final List<SecureChannel.KeySet> keySets = new ArrayList<SecureChannel.KeySet>();
	private final Map<Integer, byte[]> dataObjects = new TreeMap<Integer, byte[]>();
	/** The PIN CHANGE PIN set (decimal digits). */
	private String pin;
	private final Channel[] channels = new Channel[20];
	private int sequenceCounter;
	private boolean powered;

	private byte[] loadAid;
	private byte[] loadSdAid;
	private ByteArrayOutputStream loadData;
	private ByteArrayOutputStream putKeyData;
	/** The instance INSTALL [for personalization] named: STORE DATA goes to it, not to the ISD. */
	private Entry personalized;

	// blank-chip mode
	private final Map<String, byte[]> eeprom = new LinkedHashMap<String, byte[]>();
	private final Map<Integer, byte[]> cardData = new TreeMap<Integer, byte[]>();
	private byte[] baseAddress = new byte[2];

	Card(byte[] isdAid, byte[] key, int kvn, int scp, int option, byte[] chipPassword)
	{
		this.blank = chipPassword != null;
		this.chipPassword = chipPassword;
		this.scp = scp;
		this.option = option;
		isd = new Entry(KIND_ISD, isdAid, 0x0F, new byte[] {(byte)0x9E});
		keySets.add(new SecureChannel.KeySet(kvn, key.clone(), key.clone(), key.clone()));
		cardData.put(0, hex("47 50 53 54 55 42 00 01"));
		cardData.put(1, hex("01 00"));
		cardData.put(2, hex("00"));
		cardData.put(3, hex("00 01"));
		cardData.put(4, hex("00"));
	}

	synchronized boolean isPowered()
	{
		return powered;
	}

	/** Power on or reset: the ISD is selected on the basic channel, all other state goes. */
	synchronized byte[] reset()
	{
		powered = true;
		Arrays.fill(channels, null);
		channels[0] = new Channel();
		channels[0].selected = isd;
		loadData = null;
		putKeyData = null;
		personalized = null;
		return ATR.clone();
	}

	synchronized void powerOff()
	{
		powered = false;
		Arrays.fill(channels, null);
	}

	/** @return upper-case hex AIDs of the load files and applet instances in the registry */
	synchronized Set<String> contents()
	{
		Set<String> result = new LinkedHashSet<String>();
		for (Entry entry : registry)
		{
			result.add(toHex(entry.aid));
		}
		return result;
	}

	/** @return blank-chip memory written by the completion commands: hex address to hex data */
	synchronized Map<String, String> eeprom()
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (Map.Entry<String, byte[]> entry : eeprom.entrySet())
		{
			result.put(entry.getKey(), toHex(entry.getValue()));
		}
		return result;
	}

	// ------------------------------------------------------------------------------------------

	synchronized byte[] process(byte[] command)
	{
		if (!powered)
		{
			reset();
		}
		if (command.length < 4)
		{
			return sw(0x6700);
		}
		int cla = command[0] & 0xFF;
		int ins = command[1] & 0xFF;
		int p1 = command[2] & 0xFF;
		int p2 = command[3] & 0xFF;
		// Le is not needed: every response is given in full (short commands: 256 bytes, then 61xx)
		byte[] data = new byte[0];
		boolean extended = false;
		if (command.length > 5 && command[4] != 0)
		{
			int lc = command[4] & 0xFF;
			if (command.length != 5 + lc && command.length != 6 + lc)
			{
				return sw(0x6700);
			}
			data = Arrays.copyOfRange(command, 5, 5 + lc);
		}
		else if (command.length >= 7)
		{
			extended = true;
			int lc = ((command[5] & 0xFF) << 8) | (command[6] & 0xFF);
			if (command.length > 7 && command.length != 7 + lc && command.length != 9 + lc)
			{
				return sw(0x6700);
			}
			data = command.length > 7 ? Arrays.copyOfRange(command, 7, 7 + lc) : data;
		}
		else if (command.length == 6)
		{
			return sw(0x6700);
		}
		if (cla == 0xFF)
		{
			return sw(0x6E00);
		}
		// proprietary classes of the completion (blank-chip) commands and GET FREE SPACE
		if ((cla & 0xF0) == 0x90 || (cla & 0xF0) == 0xA0)
		{
			return proprietary(cla, ins, p1, p2, data);
		}
		if (blank && cla == 0x80 && ins == 0xF6)
		{
			byte[] value = cardData.get(p2);
			return value == null ? sw(0x6A88) : ok(value);
		}
		int number = (cla & 0x40) == 0 ? cla & 0x03 : 4 + (cla & 0x0F);
		Channel channel = channels[number];
		if (channel == null)
		{
			return sw(0x6881);
		}
		boolean secured = (cla & 0x40) == 0 ? (cla & 0x04) != 0 : (cla & 0x20) != 0;
		SecureChannel session = channel.session;
		boolean protectResponse = false;
		if (secured && channel.selected.isSecurityDomain())
		{
			if (session == null)
			{
				return sw(0x6982);
			}
			protectResponse = session.isAuthenticated();
			data = session.unwrap(cla, ins, p1, p2, data);
			if (data == null)
			{
				channel.session = null;
				return sw(0x6982);
			}
		}
		byte[] response = dispatch(number, channel, cla, ins, p1, p2, data, secured);
		if (protectResponse && channel.session == session)
		{
			response = session.wrapResponse(response);
			session.answered(response);
		}
		// a short command gets at most 256 bytes; GET RESPONSE fetches the rest
		if (!extended && response.length > 258)
		{
			channel.pendingResponse = Arrays.copyOfRange(response, 256, response.length - 2);
			int rest = channel.pendingResponse.length;
			byte[] first = Arrays.copyOf(response, 258);
			first[256] = 0x61;
			first[257] = (byte)(rest > 255 ? 0 : rest);
			return first;
		}
		return response;
	}

	private byte[] dispatch(int number, Channel channel, int cla, int ins, int p1, int p2, byte[] data,
		boolean secured)
	{
		boolean interindustry = (cla & 0x80) == 0;
		if (interindustry && ins == 0xA4)
		{
			return select(channel, p1, p2, data);
		}
		if (interindustry && ins == 0x70)
		{
			return manageChannel(number, p1, p2);
		}
		if (interindustry && ins == 0xC0)
		{
			return getResponse(channel);
		}
		Entry selected = channel.selected;
		if (!selected.isSecurityDomain())
		{
			// an applet instance echoes what it is sent
			return ok(data);
		}
		SecureChannel session = channel.session;
		boolean authenticated = session != null && session.isAuthenticated();
		switch (ins)
		{
		case 0x50:
			return initializeUpdate(channel, selected, p1, data);
		case 0x82:
			if (session == null || authenticated || !secured)
			{
				channel.session = null;
				return sw(session == null || authenticated ? 0x6985 : 0x6982);
			}
			if (!session.checkHostCryptogram(data))
			{
				channel.session = null;
				return sw(0x6300);
			}
			if (p1 != 0x00 && p1 != 0x01 && p1 != 0x03 && p1 != 0x11 && p1 != 0x13 && p1 != 0x33)
			{
				channel.session = null;
				return sw(0x6A86);
			}
			session.authenticate(p1);
			return sw(0x9000);
		case 0xCA:
		case 0xCB:
			return getData(p1, p2);
		default:
			break;
		}
		if (interindustry)
		{
			return sw(0x6D00);
		}
		switch (ins)
		{
		case 0xE6:
		case 0xE8:
		case 0xE4:
		case 0xF2:
		case 0xF0:
		case 0xD8:
		case 0xE2:
		case 0xDA:
		case 0x24:
			break;
		default:
			return sw(0x6D00);
		}
		if (!authenticated)
		{
			return sw(0x6982);
		}
		switch (ins)
		{
		case 0xE6:
			return install(selected, p1, data);
		case 0xE8:
			return load(p1, data);
		case 0xE4:
			return delete(p2, data);
		case 0xF2:
			return getStatus(channel, p1, p2, data);
		case 0xF0:
			return setStatus(p1, p2, data);
		case 0xD8:
			return putKey(session, p1, data);
		case 0x24:
			return pin(session, p2, data);
		case 0xE2:
			if (personalized == null)
			{
				storeObjects(data);
			}
			else if ((p1 & 0x80) != 0)
			{
				personalized = null;
			}
			return sw(0x9000);
		default:
			dataObjects.put((p1 << 8) | p2, tlv((p1 << 8) | p2, data));
			return sw(0x9000);
		}
	}

	// ------------------------------------------------------------------------------------------
	// ISO commands

	private byte[] select(Channel channel, int p1, int p2, byte[] name)
	{
		if (p1 != 0x04)
		{
			return sw(0x6A86);
		}
		List<Entry> candidates = new ArrayList<Entry>();
		candidates.add(isd);
		for (Entry entry : registry)
		{
			if (entry.kind == KIND_INSTANCE && (entry.state & 0x07) == 0x07)
			{
				candidates.add(entry);
			}
		}
		int start = 0;
		if ((p2 & 0x03) == 0x02)
		{
			start = candidates.indexOf(channel.selected) + 1;
		}
		Entry found = null;
		for (int i = start; i < candidates.size() && found == null; i++)
		{
			byte[] aid = candidates.get(i).aid;
			if (aid.length >= name.length && Arrays.equals(Arrays.copyOf(aid, name.length), name))
			{
				found = candidates.get(i);
			}
		}
		if (found == null)
		{
			return sw(0x6A82);
		}
		if ((found.state & 0x80) != 0)
		{
			return sw(0x6999);
		}
		channel.selected = found;
		channel.session = null;
		channel.statusPending = null;
		if ((p2 & 0x0C) == 0x0C)
		{
			return sw(0x9000);
		}
		byte[] proprietary = found == isd ? SecureChannel.concat(managementData(), tlv(0x9F65, new byte[] {(byte)0xFF}))
			: new byte[0];
		byte[] fci = tlv(0x84, found.aid);
		if (proprietary.length > 0)
		{
			fci = SecureChannel.concat(fci, tlv(0xA5, proprietary));
		}
		return ok(tlv(0x6F, fci));
	}

	private byte[] manageChannel(int number, int p1, int p2)
	{
		if (p1 == 0x80)
		{
			int close = p2 == 0 ? number : p2;
			if (close == 0 || close >= channels.length || channels[close] == null)
			{
				return sw(close == 0 ? 0x6A86 : 0x6881);
			}
			channels[close] = null;
			return sw(0x9000);
		}
		if (p1 != 0x00)
		{
			return sw(0x6A86);
		}
		int open = p2;
		if (open == 0)
		{
			for (open = 1; open < channels.length && channels[open] != null; open++)
			{
			}
			if (open == channels.length)
			{
				return sw(0x6A81);
			}
		}
		else if (open >= channels.length || channels[open] != null)
		{
			return sw(0x6A86);
		}
		channels[open] = new Channel();
		channels[open].selected = isd;
		return p2 == 0 ? ok(new byte[] {(byte)open}) : sw(0x9000);
	}

	private byte[] getResponse(Channel channel)
	{
		byte[] pending = channel.pendingResponse;
		if (pending == null)
		{
			return sw(0x6985);
		}
		if (pending.length <= 256)
		{
			channel.pendingResponse = null;
			return ok(pending);
		}
		channel.pendingResponse = Arrays.copyOfRange(pending, 256, pending.length);
		int rest = channel.pendingResponse.length;
		return SecureChannel.concat(Arrays.copyOf(pending, 256), new byte[] {0x61, (byte)(rest > 255 ? 0 : rest)});
	}

	// ------------------------------------------------------------------------------------------
	// GlobalPlatform commands

	private SecureChannel.KeySet keySet(int version)
	{
		for (SecureChannel.KeySet keys : keySets)
		{
			if (version == 0 || keys.version == version)
			{
				return keys;
			}
		}
		return null;
	}

	private byte[] initializeUpdate(Channel channel, Entry sd, int p1, byte[] hostChallenge)
	{
		channel.session = null;
		if (hostChallenge.length != 8)
		{
			return sw(0x6700);
		}
		SecureChannel.KeySet keys = keySet(p1);
		if (keys == null)
		{
			return sw(0x6A88);
		}
		sequenceCounter++;
		byte[] divData = SecureChannel.concat(new byte[] {0x00, 0x00}, Arrays.copyOfRange(cplc(), 10, 18));
		channel.session = new SecureChannel(scp, option, keys, hostChallenge, sequenceCounter, sd.aid, divData);
		return ok(channel.session.initResponse());
	}

	private byte[] getData(int p1, int p2)
	{
		int tag = (p1 << 8) | p2;
		if (p2 == 0xE0 && p1 < 0x10)
		{
			tag = 0xE0;
			if (p1 != 0)
			{
				return sw(0x6A88);
			}
		}
		byte[] stored = dataObjects.get(tag);
		if (stored != null)
		{
			return ok(stored);
		}
		switch (tag)
		{
		case 0x9F7F:
			return ok(tlv(0x9F7F, cplc()));
		case 0x66:
			return ok(tlv(0x66, managementData()));
		case 0xE0:
			ByteArrayOutputStream info = new ByteArrayOutputStream();
			for (SecureChannel.KeySet keys : keySets)
			{
				int type = scp == 3 ? 0x88 : 0x80;
				info.writeBytes(tlv(0xC0, new byte[] {0x01, (byte)keys.version, (byte)type, (byte)keys.enc.length}));
				info.writeBytes(tlv(0xC0, new byte[] {0x02, (byte)keys.version, (byte)type, (byte)keys.mac.length}));
				info.writeBytes(tlv(0xC0, new byte[] {0x03, (byte)keys.version, (byte)type, (byte)keys.dek.length}));
			}
			return ok(tlv(0xE0, info.toByteArray()));
		case 0x4F:
			return ok(tlv(0x4F, isd.aid));
		case 0x42:
			return ok(tlv(0x42, hex("47 50")));
		case 0x45:
			return ok(tlv(0x45, Arrays.copyOfRange(cplc(), 10, 20)));
		case 0xC1:
			return ok(tlv(0xC1, new byte[] {(byte)(sequenceCounter >> 8), (byte)sequenceCounter}));
		case 0xC6: // free persistent memory
			return ok(tlv(0xC6, hex("00 01 00 00")));
		case 0xC7: // free transient memory, clear on reset
		case 0xC5: // free transient memory, clear on deselect
			return ok(tlv(tag, hex("10 00")));
		default:
			return sw(0x6A88);
		}
	}

	/** Card production life cycle data: 42 bytes. */
	private static byte[] cplc()
	{
		return hex("47 50 53 54 00 01 01 00 00 01 47 50 00 01 23 45 00 01 00 00 00 00 00 00 00 00 00 00 00 00 00 00 "
			+ "00 00 00 00 00 00 00 00 00 00");
	}

	/** Card recognition data (security domain management data, tag 73). */
	private byte[] managementData()
	{
		String oid = "2A 86 48 86 FC 6B ";
		byte[] content = SecureChannel.concat(tlv(0x06, hex(oid + "01")),
			tlv(0x60, tlv(0x06, hex(oid + (scp == 1 ? "02 02 00 01" : scp == 2 ? "02 02 01 01" : "02 02 02")))),
			tlv(0x63, tlv(0x06, hex(oid + "03"))),
			tlv(0x64, tlv(0x06, SecureChannel.concat(hex(oid + "04"), new byte[] {(byte)scp, (byte)option}))));
		return tlv(0x73, content);
	}

	private byte[] install(Entry sd, int p1, byte[] data)
	{
		try
		{
			int[] offset = new int[1];
			switch (p1 & 0x7E)
			{
			case 0x02:
			{
				byte[] aid = field(data, offset);
				byte[] sdAid = field(data, offset);
				if (aid.length < 5 || find(aid) != null)
				{
					return sw(0x6A80);
				}
				loadAid = aid;
				loadSdAid = sdAid.length == 0 ? sd.aid : sdAid;
				loadData = new ByteArrayOutputStream();
				return ok(new byte[1]);
			}
			case 0x04:
			case 0x0C:
			case 0x0E:
			{
				byte[] loadFile = field(data, offset);
				byte[] module = field(data, offset);
				byte[] aid = field(data, offset);
				byte[] privileges = field(data, offset);
				if (aid.length < 5 || Arrays.equals(aid, isd.aid) || find(aid) != null)
				{
					return sw(0x6A80);
				}
				Entry entry = new Entry(KIND_INSTANCE, aid, (p1 & 0x08) != 0 ? 0x07 : 0x03,
					privileges.length == 0 ? new byte[1] : privileges);
				entry.loadFileAid = loadFile;
				entry.modules.add(module);
				entry.sdAid = sd.aid;
				registry.add(entry);
				return ok(new byte[1]);
			}
			case 0x08:
			{
				field(data, offset);
				field(data, offset);
				Entry entry = find(field(data, offset));
				byte[] privileges = field(data, offset);
				if (entry == null || entry.kind != KIND_INSTANCE)
				{
					return sw(0x6A88);
				}
				entry.state |= 0x07;
				if (privileges.length > 0)
				{
					entry.privileges = privileges;
				}
				return ok(new byte[1]);
			}
			case 0x10:
			case 0x40:
			{
				byte[] sdAid = field(data, offset);
				field(data, offset);
				byte[] aid = field(data, offset);
				if (aid.length == 0 && (p1 & 0x7E) == 0x40)
				{
					// registry update of the OPEN itself
					return ok(new byte[1]);
				}
				Entry entry = find(aid);
				if (entry == null || (sdAid.length > 0 && !Arrays.equals(sdAid, isd.aid) && find(sdAid) == null))
				{
					return sw(0x6A88);
				}
				if (sdAid.length > 0)
				{
					entry.sdAid = sdAid;
				}
				if ((p1 & 0x7E) == 0x40)
				{
					byte[] privileges = field(data, offset);
					if (privileges.length > 0 && entry.kind == KIND_INSTANCE)
					{
						entry.privileges = privileges;
					}
				}
				return ok(new byte[1]);
			}
			case 0x20:
			{
				field(data, offset);
				field(data, offset);
				Entry entry = find(field(data, offset));
				if (entry == null || entry.kind != KIND_INSTANCE)
				{
					return sw(0x6A88);
				}
				personalized = entry;
				return ok(new byte[1]);
			}
			default:
				return sw(0x6A86);
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			return sw(0x6A80);
		}
	}

	private byte[] load(int p1, byte[] data)
	{
		if (loadData == null)
		{
			return sw(0x6985);
		}
		loadData.writeBytes(data);
		if ((p1 & 0x80) == 0)
		{
			return sw(0x9000);
		}
		Entry entry = new Entry(KIND_LOAD_FILE, loadAid, 0x01, new byte[1]);
		entry.sdAid = loadSdAid;
		entry.modules.addAll(appletClasses(loadData.toByteArray()));
		registry.add(entry);
		loadData = null;
		return ok(new byte[1]);
	}

	/** The applet class AIDs of the Applet component of the C4 load file data block, if readable. */
	private static List<byte[]> appletClasses(byte[] loadFile)
	{
		List<byte[]> result = new ArrayList<byte[]>();
		try
		{
			int offset = 0;
			while (offset < loadFile.length)
			{
				int tag = loadFile[offset++] & 0xFF;
				int length = loadFile[offset++] & 0xFF;
				if (length == 0x81)
				{
					length = loadFile[offset++] & 0xFF;
				}
				else if (length == 0x82)
				{
					length = ((loadFile[offset] & 0xFF) << 8) | (loadFile[offset + 1] & 0xFF);
					offset += 2;
				}
				else if (length == 0x83)
				{
					length = ((loadFile[offset] & 0xFF) << 16) | ((loadFile[offset + 1] & 0xFF) << 8)
						| (loadFile[offset + 2] & 0xFF);
					offset += 3;
				}
				if (tag == 0xC4)
				{
					int end = offset + length;
					while (offset + 3 <= end)
					{
						int component = loadFile[offset] & 0xFF;
						int size = ((loadFile[offset + 1] & 0xFF) << 8) | (loadFile[offset + 2] & 0xFF);
						if (component == 3)
						{
							int p = offset + 3;
							int count = loadFile[p++] & 0xFF;
							for (int i = 0; i < count; i++)
							{
								int aidLength = loadFile[p++] & 0xFF;
								result.add(Arrays.copyOfRange(loadFile, p, p + aidLength));
								p += aidLength + 2;
							}
						}
						offset += 3 + size;
					}
					return result;
				}
				offset += length;
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			// not a readable CAP file: no applet classes
		}
		return result;
	}

	private byte[] delete(int p2, byte[] data)
	{
		try
		{
			int offset = 0;
			byte[] aid = null;
			while (offset < data.length)
			{
				int tag = data[offset] & 0xFF;
				int length = data[offset + 1] & 0xFF;
				byte[] value = Arrays.copyOfRange(data, offset + 2, offset + 2 + length);
				offset += 2 + length;
				if (tag == 0x4F)
				{
					aid = value;
				}
				else if (tag == 0xD2 && value.length > 0)
				{
					SecureChannel.KeySet keys = keySet(value[0] & 0xFF);
					if (keys == null || (value[0] & 0xFF) == 0)
					{
						return sw(0x6A88);
					}
					if (keySets.size() == 1)
					{
						return sw(0x6985);
					}
					keySets.remove(keys);
					return ok(new byte[1]);
				}
				else if (tag == 0xD0)
				{
					return ok(new byte[1]);
				}
			}
			if (aid == null)
			{
				return sw(0x6A80);
			}
			Entry entry = find(aid);
			if (Arrays.equals(aid, isd.aid))
			{
				return sw(0x6985);
			}
			if (entry == null)
			{
				return sw(0x6A88);
			}
			List<Entry> dependants = new ArrayList<Entry>();
			for (Entry other : registry)
			{
				if (other != entry && ((entry.kind == KIND_LOAD_FILE && other.kind == KIND_INSTANCE && other.loadFileAid != null
					&& Arrays.equals(other.loadFileAid, entry.aid))
					|| (entry.isSecurityDomain() && other.sdAid != null && Arrays.equals(other.sdAid, entry.aid))))
				{
					dependants.add(other);
				}
			}
			if (!dependants.isEmpty() && (p2 & 0x80) == 0)
			{
				return sw(0x6985);
			}
			registry.removeAll(dependants);
			registry.remove(entry);
			for (Channel channel : channels)
			{
				if (channel != null && (channel.selected == entry || dependants.contains(channel.selected)))
				{
					channel.selected = isd;
				}
			}
			return ok(new byte[1]);
		}
		catch (IndexOutOfBoundsException e)
		{
			return sw(0x6A80);
		}
	}

	private byte[] getStatus(Channel channel, int p1, int p2, byte[] data)
	{
		boolean registryData = (p2 & 0x02) != 0;
		if ((p2 & 0x01) == 0)
		{
			byte[] prefix = new byte[0];
			if (data.length >= 2 && (data[0] & 0xFF) == 0x4F)
			{
				prefix = Arrays.copyOfRange(data, 2, Math.min(data.length, 2 + (data[1] & 0xFF)));
			}
			List<Entry> entries = new ArrayList<Entry>();
			if (p1 == 0x80)
			{
				entries.add(isd);
			}
			else if (p1 == 0x40 || p1 == 0x20 || p1 == 0x10)
			{
				int kind = p1 == 0x40 ? KIND_INSTANCE : KIND_LOAD_FILE;
				for (Entry entry : registry)
				{
					if (entry.kind == kind)
					{
						entries.add(entry);
					}
				}
			}
			else
			{
				return sw(0x6A86);
			}
			LinkedList<byte[]> pending = new LinkedList<byte[]>();
			for (Entry entry : entries)
			{
				if (entry.aid.length >= prefix.length && Arrays.equals(Arrays.copyOf(entry.aid, prefix.length), prefix))
				{
					pending.add(statusEntry(entry, p1, registryData));
				}
			}
			if (pending.isEmpty())
			{
				channel.statusPending = null;
				return sw(0x6A88);
			}
			channel.statusPending = pending;
		}
		else if (channel.statusPending == null)
		{
			return sw(0x6A88);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		LinkedList<byte[]> pending = channel.statusPending;
		while (!pending.isEmpty() && (out.size() == 0 || out.size() + pending.getFirst().length <= STATUS_CHUNK))
		{
			out.writeBytes(pending.removeFirst());
		}
		if (pending.isEmpty())
		{
			channel.statusPending = null;
			return ok(out.toByteArray());
		}
		return SecureChannel.concat(out.toByteArray(), new byte[] {0x63, 0x10});
	}

	private byte[] statusEntry(Entry entry, int p1, boolean registryData)
	{
		int state = entry.state;
		byte privilege = entry.privileges[0];
		if (!registryData)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(entry.aid.length);
			out.writeBytes(entry.aid);
			out.write(state);
			out.write(privilege);
			if (p1 == 0x10)
			{
				out.write(entry.modules.size());
				for (byte[] module : entry.modules)
				{
					out.write(module.length);
					out.writeBytes(module);
				}
			}
			return out.toByteArray();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(tlv(0x4F, entry.aid));
		out.writeBytes(tlv(0x9F70, new byte[] {(byte)state}));
		if (entry.kind != KIND_LOAD_FILE)
		{
			out.writeBytes(tlv(0xC5, new byte[] {privilege}));
		}
		if (entry.kind == KIND_INSTANCE && entry.loadFileAid != null && entry.loadFileAid.length > 0)
		{
			out.writeBytes(tlv(0xC4, entry.loadFileAid));
		}
		if (entry.kind == KIND_LOAD_FILE)
		{
			for (byte[] module : entry.modules)
			{
				out.writeBytes(tlv(0x84, module));
			}
		}
		if (entry.kind != KIND_ISD && entry.sdAid != null)
		{
			out.writeBytes(tlv(0xCC, entry.sdAid));
		}
		return tlv(0xE3, out.toByteArray());
	}

	private byte[] setStatus(int p1, int p2, byte[] aid)
	{
		if (p1 == 0x80)
		{
			isd.state = p2;
			return sw(0x9000);
		}
		Entry entry = find(aid);
		if (entry == null || entry.kind == KIND_LOAD_FILE)
		{
			return sw(0x6A88);
		}
		if ((p2 & 0x80) != 0)
		{
			entry.state |= 0x80;
		}
		else if (p2 == 0x00)
		{
			entry.state &= 0x7F;
		}
		else
		{
			entry.state = p2;
		}
		return sw(0x9000);
	}

	/**
	 * CHANGE PIN (GlobalPlatform 2.0.1): the data is the PIN block ("2", PIN length, digits, F padding)
	 * encrypted with the DEK, P2 the retry limit; the card keeps the PIN. UNBLOCK PIN is the same
	 * command without data: accepted once a PIN is set (no command here counts tries).
	 */
	private byte[] pin(SecureChannel session, int p2, byte[] data)
	{
		if (data.length == 0)
		{
			if (pin == null)
			{
				return sw(0x6985);
			}
			return sw(0x9000);
		}
		if (data.length != 8)
		{
			return sw(0x6A80);
		}
		String block = toHex(session.decryptKey(data));
		int length = Character.digit(block.charAt(1), 16);
		if (block.charAt(0) != '2' || length < 4 || length > 12 || p2 < 3 || p2 > 15
			|| !block.substring(2, 2 + length).matches("[0-9]+"))
		{
			return sw(0x6A80);
		}
		pin = block.substring(2, 2 + length);
		return sw(0x9000);
	}

	private byte[] putKey(SecureChannel session, int p1, byte[] data)
	{
		if (putKeyData == null)
		{
			putKeyData = new ByteArrayOutputStream();
			putKeyData.writeBytes(data);
		}
		else
		{
			putKeyData.write(data, 1, data.length - 1);
		}
		if ((p1 & 0x80) != 0)
		{
			return sw(0x9000);
		}
		byte[] keyData = putKeyData.toByteArray();
		putKeyData = null;
		try
		{
			int newVersion = keyData[0] & 0xFF;
			List<byte[]> keys = new ArrayList<byte[]>();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			response.write(newVersion);
			int offset = 1;
			while (offset < keyData.length)
			{
				int type = keyData[offset] & 0xFF;
				int length = keyData[offset + 1] & 0xFF;
				byte[] value = Arrays.copyOfRange(keyData, offset + 2, offset + 2 + length);
				offset += 2 + length;
				int checkLength = keyData[offset] & 0xFF;
				offset += 1 + checkLength;
				if (type == 0x80 || type == 0x88)
				{
					byte[] encrypted = value;
					int keyLength = value.length;
					if (type == 0x88 || (value.length == 17 && value[0] == 16))
					{
						keyLength = value[0] & 0xFF;
						encrypted = Arrays.copyOfRange(value, 1, value.length);
					}
					byte[] key = Arrays.copyOf(session.decryptKey(encrypted), keyLength);
					keys.add(key);
					response.writeBytes(session.checkValue(key));
				}
			}
			if (keys.size() == 3)
			{
				SecureChannel.KeySet replaced = p1 == 0 ? keySet(newVersion) : keySet(p1);
				if (replaced != null && (p1 != 0 || replaced.version == newVersion))
				{
					replaced.version = newVersion;
					replaced.enc = keys.get(0);
					replaced.mac = keys.get(1);
					replaced.dek = keys.get(2);
				}
				else if (p1 == 0)
				{
					keySets.add(new SecureChannel.KeySet(newVersion, keys.get(0), keys.get(1), keys.get(2)));
				}
				else
				{
					return sw(0x6A88);
				}
			}
			return ok(response.toByteArray());
		}
		catch (RuntimeException e)
		{
			return sw(0x6A80);
		}
	}

	/** STORE DATA and PUT DATA: BER-TLV data objects are kept and answered by GET DATA. */
	private void storeObjects(byte[] data)
	{
		try
		{
			int offset = 0;
			while (offset < data.length)
			{
				int start = offset;
				int tag = data[offset++] & 0xFF;
				if ((tag & 0x1F) == 0x1F)
				{
					tag = (tag << 8) | (data[offset++] & 0xFF);
				}
				int length = data[offset++] & 0xFF;
				if (length == 0x81)
				{
					length = data[offset++] & 0xFF;
				}
				else if (length == 0x82)
				{
					length = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
					offset += 2;
				}
				offset += length;
				dataObjects.put(tag, Arrays.copyOfRange(data, start, offset));
			}
		}
		catch (RuntimeException e)
		{
			// not BER-TLV (e.g. DGI): accepted, not kept
		}
	}

	// ------------------------------------------------------------------------------------------
	// Blank-chip completion commands (classes 90/94/A0) and GET FREE SPACE

	private byte[] proprietary(int cla, int ins, int p1, int p2, byte[] data)
	{
		if (ins == 0x38 && cla == 0x90)
		{
			return ok(hex("00 01 00 00"));
		}
		if (!blank)
		{
			return sw(0x6E00);
		}
		switch (ins)
		{
		case 0x20: // VERIFY CHIP PASSWORD: another password is refused
			return sw(Arrays.equals(data, chipPassword) ? 0x9000 : 0x6982);
		case 0xB6: // VERIFY EEPROM
		case 0xBC: // DELETE INITIALIZATION
			if (ins == 0xBC)
			{
				eeprom.clear();
				cardData.put(4, new byte[1]);
			}
			return sw(0x9000);
		case 0x04: // DELETE EEPROM
			eeprom.clear();
			return sw(0x9000);
		case 0x06: // SET BASE ADDRESS
			baseAddress = new byte[] {(byte)p1, (byte)p2};
			return sw(0x9000);
		case 0x02: // INITIALIZE: address (P1 bytes) and data; P2 2 ends the initialization
			if (p2 == 0x02)
			{
				cardData.put(4, new byte[] {1});
				return sw(0x9000);
			}
			if (cla == 0x94 || p1 > data.length)
			{
				eeprom.put("ENC" + eeprom.size(), data);
			}
			else
			{
				eeprom.put(toHex(Arrays.copyOf(data, p1)), Arrays.copyOfRange(data, p1, data.length));
			}
			return sw(0x9000);
		case 0x08: // INITIALIZE (base address + P1 P2); without data it ends the initialization
			if (data.length == 0)
			{
				cardData.put(4, new byte[] {1});
				return sw(0x9000);
			}
			eeprom.put(toHex(SecureChannel.concat(baseAddress, new byte[] {(byte)p1, (byte)p2})), data);
			return sw(0x9000);
		case 0x14: // FINALIZE
			cardData.put(4, new byte[] {1});
			return sw(0x9000);
		case 0xDA: // PUT CARD DATA
			cardData.put(p2, data);
			return sw(0x9000);
		default:
			return sw(0x6D00);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Helpers

	private Entry find(byte[] aid)
	{
		for (Entry entry : registry)
		{
			if (Arrays.equals(entry.aid, aid))
			{
				return entry;
			}
		}
		return null;
	}

	/** Reads a one-byte length and the value behind it. */
	private static byte[] field(byte[] data, int[] offset)
	{
		if (offset[0] >= data.length)
		{
			return new byte[0];
		}
		int length = data[offset[0]] & 0xFF;
		byte[] value = Arrays.copyOfRange(data, offset[0] + 1, offset[0] + 1 + length);
		if (offset[0] + 1 + length > data.length)
		{
			throw new IndexOutOfBoundsException();
		}
		offset[0] += 1 + length;
		return value;
	}

	static byte[] tlv(int tag, byte[] value)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (tag > 0xFF)
		{
			out.write(tag >> 8);
		}
		out.write(tag);
		if (value.length > 0xFF)
		{
			out.write(0x82);
			out.write(value.length >> 8);
		}
		else if (value.length > 0x7F)
		{
			out.write(0x81);
		}
		out.write(value.length);
		out.writeBytes(value);
		return out.toByteArray();
	}

	static byte[] sw(int sw)
	{
		return new byte[] {(byte)(sw >> 8), (byte)sw};
	}

	static byte[] ok(byte[] data)
	{
		return SecureChannel.concat(data, sw(0x9000));
	}

	static byte[] hex(String text)
	{
		String digits = text.replaceAll("\\s", "");
		if (digits.startsWith("0x") || digits.startsWith("0X"))
		{
			digits = digits.substring(2);
		}
		if (digits.length() % 2 != 0)
		{
			throw new IllegalArgumentException("odd number of hex digits: " + text);
		}
		byte[] result = new byte[digits.length() / 2];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = (byte)Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}

	static String toHex(byte[] data)
	{
		StringBuilder text = new StringBuilder();
		for (byte b : data)
		{
			text.append(String.format("%02X", b & 0xFF));
		}
		return text.toString();
	}

	private static byte[] withTck(byte[] atr)
	{
		int tck = 0;
		for (int i = 1; i < atr.length; i++)
		{
			tck ^= atr[i];
		}
		return SecureChannel.concat(atr, new byte[] {(byte)tck});
	}
}
