/*
 * Reads a zip archive, sorts each entry into CAP files (with or without a CapFileParser) or
 * INI-style descriptors, and turns every descriptor into load, install and extradition tasks
 * stored in the Macro. load() collects every entry first and only then calls parseJclCache. That
 * method hands each IniFile the CAP sets through contributeTasks. contributeTasks picks the CAP
 * matching the descriptor's load file AID and keeps it, with its parser, in fields. The create*
 * methods and hasComponents read those fields, so they must run after that lookup. Task order
 * within one descriptor follows its general section's order list.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.util.CapFile;
import com.melnerio.offcard.gp.util.CapFileParser;
import com.melnerio.offcard.gp.util.EtsiSpecificInstallParameters;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.GsmSpecificInstallParameters;
import com.melnerio.offcard.gp.util.ICapFileParser;
import com.melnerio.offcard.gp.util.UiccSystemSpecificInstallParameters;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JclFile {
	protected String _filename;

	/**
	 * Splits descriptor text into bracketed sections; the CAP and parser fields are only
	 * meaningful after contributeTasks has set them.
	 */
	private static class IniFile {
		/**
		 * Import AIDs that make createInstallForInstallTask choose GSM parameters; checked only
		 * after UiccPackages.
		 */
		private static final Aid[] GsmPackages = {
			new Aid("A0 00 00 00 09 00 03 FF FF FF FF 89 10 70 00 01"),
			new Aid("A0 00 00 00 09 00 03 FF FF FF FF 89 10 70 00 02"),
			new Aid("A0 00 00 00 09 00 03 FF FF FF FF 89 10 71 00 01"),
			new Aid("A0 00 00 00 09 00 03 FF FF FF FF 89 10 71 00 02")
		};

		/**
		 * Import AIDs that make createInstallForInstallTask choose UICC parameters; this check
		 * wins when a CAP imports packages from both lists.
		 */
		private static final Aid[] UiccPackages = {
			new Aid("A0 00 00 00 09 00 05 FF FF FF FF 89 11 00 00 00"),
			new Aid("A0 00 00 00 09 00 05 FF FF FF FF 89 11 01 00 00"),
			new Aid("A0 00 00 00 09 00 05 FF FF FF FF 89 12 00 00 00")
		};

		/**
		 * Keyed by lowercased section name; a repeated header replaces the earlier section with
		 * the same name.
		 */
		private HashMap sections = new HashMap();
		private CapFile capFile;
		private CapFileParser capFileParser;

		public IniFile(Bytes content) {
			// InputStreamReader without a charset decodes with the platform default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(content.toByteArray(true))));
			try {
				String line = reader.readLine();
				while (line != null) {
					line = line.trim();

					// Lines before the first header are skipped by the read at the loop's end. The
					// inner loop stops with `line` already holding the next header (or null), so
					// the continue re-tests it without reading another line.
					if (line.startsWith("[") && line.endsWith("]")) {
						// For example, "[Applet_1]" becomes section name "applet_1".
						String sectionName = line.substring(1, line.length() - 1).toLowerCase();
						ByteArrayOutputStream sectionContent = new ByteArrayOutputStream(4096);
						PrintWriter sectionStream = new PrintWriter(new OutputStreamWriter(sectionContent));
						for (line = reader.readLine(); line != null; line = reader.readLine()) {
							line = line.trim();
							if (line.startsWith("[") && line.endsWith("]")) {
								break;
							}
							sectionStream.println(line);
						}
						sectionStream.close();

						IniSection section = new IniSection(sectionName, sectionContent.toByteArray());
						sections.put(sectionName, section);

						continue;
					}

					line = reader.readLine();
				}
			}
			catch (IOException e) {
				throw new InvalidDataException("Failed to parse INI file");
			}
			finally {
				Util.close(reader);
			}
		}

		/**
		 * A selectable_X item adds no task itself; it only marks applet_X as selectable. Any
		 * non-InvalidDataException, such as a NullPointerException from a missing section or key,
		 * is wrapped. Example: order "Load|Install_1|Selectable_1", with ignore=no in each
		 * section, yields a load task and then an install task with makeSelectable true.
		 */
		public void contributeTasks(List tasks, HashSet capFiles, HashSet capFileParsers) {
			try {
				capFile = getCapFile(capFiles);
				capFileParser = getCapFileParser(capFileParsers);

				List orders = getOrder();

				for (int i = 0; i < orders.size(); ++i) {
					String item = (String)orders.get(i);

					if (item.equalsIgnoreCase("package")) {
						tasks.add(createLoadPackageTask(getSection(item)));
					}

					if (item.startsWith("applet_")) {
						// The applet suffix is reused, so "applet_1" looks for "selectable_1"
						// anywhere in the list, before or after it.
						String selectableItem = "selectable_" + item.substring(7);
						tasks.add(createInstallForInstallTask(getSection(item), orders.contains(selectableItem)));
					}

					if (item.startsWith("extradition_")) {
						tasks.add(createInstallForExtraditionTask(getSection(item)));
					}
				}
			}
			catch(InvalidDataException e) {
				throw e;
			}
			catch(Exception e) {
				throw new InvalidDataException(e);
			}
		}

		/**
		 * Only the instance and security domain AIDs are passed; the task is named only when a CAP
		 * matched the load file AID.
		 */
		public ITask createInstallForExtraditionTask(IniSection section) {
			Map parameters = new HashMap();
			parameters.put("Applet Instance AID", new Aid(section.getProperty("applicationaid")));
			parameters.put("Security Domain AID", new Aid(section.getProperty("securitydomainaid")));

			ITask task = new InstallForExtraditionTask(parameters);
			if (capFile != null) {
				task.setName("Extradite " + capFile.getPackageName() + "." + section.getName());
			}

			return task;
		}

		public ITask createInstallForInstallTask(IniSection section, boolean makeSelectable) {
			Map parameters = new HashMap();
			// The package AID always comes from the package section's loadfileaid, not from the
			// applet section.
			parameters.put("Package AID", new Aid(getSection("package").getProperty("loadfileaid")));

			Aid classAid = new Aid(section.getProperty("executablemoduleaid"));
			parameters.put("Applet Class AID", classAid);

			Aid instanceAid = new Aid(section.getProperty("applicationaid"));
			// An empty applicationaid makes the instance AID equal to the class AID.
			parameters.put("Applet Instance AID", instanceAid.isEmpty() ? classAid : instanceAid);

			Bytes encoding = new Bytes(section.getProperty("applicationprivileges"));
			// Privilege bytes are decoded with the GP 2.1.1 encoding when present; otherwise a
			// default GpPrivileges is used.
			GpPrivileges privileges = encoding.isEmpty() ? new GpPrivileges() : new GpPrivileges(encoding, GpVersion.V211);
			parameters.put("Application Privileges", privileges);

			Bytes c7 = new Bytes(section.getProperty("volatiledataspacelimit"));
			if (!c7.isEmpty()) {
				parameters.put("Volatile data space limit (C7)", c7);
			}

			Bytes c8 = new Bytes(section.getProperty("nonvolatiledataspacelimit"));
			if (!c8.isEmpty()) {
				parameters.put("Non volatile data space limit (C8)", c8);
			}

			Bytes c9 = new Bytes(section.getProperty("applicationspecificinstallparameter"));
			if (!c9.isEmpty()) {
				parameters.put("Application specific install parameter (C9)", c9);
			}

			// Without a parser hasComponents is false, so GSM parameters are the fallback both
			// then and when neither package list is imported.
			if (hasComponents(UiccPackages)) {
				parseUiccParameters(parameters, section);
			}
			else if (hasComponents(GsmPackages)) {
				parseGsmParameters(parameters, section);
			}
			else {
				parseGsmParameters(parameters, section); // by default try GSM parameters
			}

			ITask task = new InstallForInstallTask(parameters, makeSelectable);
			if (capFile != null) {
				task.setName("Install " + capFile.getPackageName() + "." + section.getName());
			}

			return task;
		}

		/**
		 * Any exception drops the whole CA entry silently, discarding values already set. The
		 * first five keys are read without an isEmpty guard, unlike the optional ones after them.
		 */
		private void parseGsmParameters(Map parameters, IniSection section) {
			try {
				GsmSpecificInstallParameters gsmParams = new GsmSpecificInstallParameters();

				Bytes accessDomain = new Bytes(section.getProperty("accessdomain"));
				gsmParams.setAccessDomain(new EtsiSpecificInstallParameters.AccessDomain(accessDomain));

				int priorityLevel = new Bytes(section.getProperty("prioritylevel")).toInt();
				gsmParams.setToolkitPriorityLevel(priorityLevel);

				int maxTimers = new Bytes(section.getProperty("maxnumberoftimers")).toInt();
				gsmParams.setMaxNumberOfTimers(maxTimers);

				int maxMenuTextLength = new Bytes(section.getProperty("maxentrylengthofmenu")).toInt();
				gsmParams.setMaxMenuTextLength(maxMenuTextLength);

				int numberOfMenues = new Bytes(section.getProperty("maxnumberofmenus")).toInt();
				// With a count of n, keys menuentry_0 through menuentry_(n-1) are read; bytes 0
				// and 1 of each value go to MenuEntry.
				for (int i = 0; i < numberOfMenues; ++i) {
					Bytes menuEntry = new Bytes(section.getProperty("menuentry_" + i));
					gsmParams.addMenuEntry(new EtsiSpecificInstallParameters.MenuEntry(menuEntry.get(0), menuEntry.get(1)));
				}

				Bytes maxChannel = new Bytes(section.getProperty("maxnumchannels"));
				if (!maxChannel.isEmpty()) {
					gsmParams.setMaxNumberOfChannels(maxChannel.toInt());
				}

				Bytes minSecurityLevel = new Bytes(section.getProperty("minimumsecuritylevel"));
				if (!minSecurityLevel.isEmpty()) {
					gsmParams.setMinimumSecurityLevel(new EtsiSpecificInstallParameters.MinimumSecurityLevel(minSecurityLevel));
				}

				Bytes tarValues = new Bytes(section.getProperty("tarvalues"));
				// The value is cut into 3-byte TAR values; 6 bytes give two TARs, at offsets 0 and
				// 3.
				for (int i = 0; i < tarValues.getLength(); i += 3) {
					gsmParams.addTarValue(new EtsiSpecificInstallParameters.TarValue(tarValues.getMid(i, 3)));
				}

				parameters.put("GSM specific install parameters (CA)", gsmParams);
			}
			catch(Exception ignore) {
			}
		}

		/**
		 * Same scheme as the GSM parser, but without accessdomain, and with services and access
		 * data sets added. Any exception drops the whole EA entry silently.
		 */
		private void parseUiccParameters(Map parameters, IniSection section) {
			try {
				UiccSystemSpecificInstallParameters uiccParams = new UiccSystemSpecificInstallParameters();

				int priorityLevel = new Bytes(section.getProperty("prioritylevel")).toInt();
				uiccParams.setToolkitPriorityLevel(priorityLevel);

				int maxTimers = new Bytes(section.getProperty("maxnumberoftimers")).toInt();
				uiccParams.setMaxNumberOfTimers(maxTimers);

				int maxMenuTextLength = new Bytes(section.getProperty("maxentrylengthofmenu")).toInt();
				uiccParams.setMaxMenuTextLength(maxMenuTextLength);

				int numberOfMenues = new Bytes(section.getProperty("maxnumberofmenus")).toInt();
				for (int i = 0; i < numberOfMenues; ++i) {
					Bytes menuEntry = new Bytes(section.getProperty("menuentry_" + i));
					uiccParams.addMenuEntry(new EtsiSpecificInstallParameters.MenuEntry(menuEntry.get(0), menuEntry.get(1)));
				}

				Bytes maxChannel = new Bytes(section.getProperty("maxnumchannels"));
				if (!maxChannel.isEmpty()) {
					uiccParams.setMaxNumberOfChannels(maxChannel.toInt());
				}

				Bytes minSecurityLevel = new Bytes(section.getProperty("minimumsecuritylevel"));
				if (!minSecurityLevel.isEmpty()) {
					uiccParams.setMinimumSecurityLevel(new EtsiSpecificInstallParameters.MinimumSecurityLevel(minSecurityLevel));
				}

				Bytes tarValues = new Bytes(section.getProperty("tarvalues"));
				for (int i = 0; i < tarValues.getLength(); i += 3) {
					uiccParams.addTarValue(new EtsiSpecificInstallParameters.TarValue(tarValues.getMid(i, 3)));
				}

				Bytes maxServices = new Bytes(section.getProperty("maxservices"));
				if (!maxServices.isEmpty()) {
					uiccParams.setMaxNumberOfServices(maxServices.toInt());
				}

				Bytes accessDomainUicc = new Bytes(section.getProperty("accessdomainuicc"));
				if (!accessDomainUicc.isEmpty()) {
					uiccParams.addUiccAccessDataSet(new UiccSystemSpecificInstallParameters.UiccAccessDataSet(new EtsiSpecificInstallParameters.AccessDomain (accessDomainUicc)));
				}

				// Pairs accessadf_i / accessadfaccessdomain_i are scanned from 0, with at most
				// 256. Scanning stops at the first missing AID or domain, so with indexes 0 and 2
				// only index 0 is used.
				for (int i = 0; i < 256; ++i) {
					Aid adfAid = new Aid(section.getProperty("accessadf_" + i));
					if (adfAid.isEmpty()) {
						break;
					}

					Bytes accessDomainAdf = new Bytes(section.getProperty("accessadfaccessdomain_" + i));
					if (accessDomainAdf.isEmpty()) {
						break;
					}

					uiccParams.addUiccAccessDataSet(new UiccSystemSpecificInstallParameters.UiccAccessDataSet(adfAid, new EtsiSpecificInstallParameters.AccessDomain(accessDomainAdf)));
				}

				Bytes adminAccessDomainUicc = new Bytes(section.getProperty("adminaccessdomainuicc"));
				if (!adminAccessDomainUicc.isEmpty()) {
					uiccParams.addUiccAdministrativeAccessDataSet(new UiccSystemSpecificInstallParameters.UiccAccessDataSet(new EtsiSpecificInstallParameters.AccessDomain (adminAccessDomainUicc)));
				}

				// Administrative pairs follow the same numbering and stop rule as the access pairs
				// above.
				for (int i = 0; i < 256; ++i) {
					Aid adfAid = new Aid(section.getProperty("adminaccessadf_" + i));
					if (adfAid.isEmpty()) {
						break;
					}

					Bytes accessDomainAdf = new Bytes(section.getProperty("adminaccessadfaccessdomain_" + i));
					if (accessDomainAdf.isEmpty()) {
						break;
					}

					uiccParams.addUiccAdministrativeAccessDataSet(new UiccSystemSpecificInstallParameters.UiccAccessDataSet(adfAid, new EtsiSpecificInstallParameters.AccessDomain(accessDomainAdf)));
				}

				parameters.put("UICC system specific install parameters (EA)", uiccParams);
			}
			catch(Exception ignore) {
			}
		}

		/**
		 * Uses the CAP chosen by contributeTasks. If none matched, building the name throws, and
		 * contributeTasks reports that as InvalidDataException.
		 */
		public ITask createLoadPackageTask(IniSection section) {
			Map parameters = new HashMap();
			parameters.put("CapFile", capFile);

			Aid sdAid = new Aid(section.getProperty("securitydomainaid"));
			if (!sdAid.isEmpty()) {
				parameters.put("Security Domain AID", sdAid);
			}

			Bytes c6 = new Bytes(section.getProperty("nonvolatilecodespacelimit"));
			if (!c6.isEmpty()) {
				parameters.put("Non volatile code space limit (C6)", c6);
			}

			Bytes c7 = new Bytes(section.getProperty("volatiledataspacelimit"));
			if (!c7.isEmpty()) {
				parameters.put("Volatile data space limit (C7)", c7);
			}

			Bytes c8 = new Bytes(section.getProperty("nonvolatiledataspacelimit"));
			if (!c8.isEmpty()) {
				parameters.put("Non volatile data space limit (C8)", c8);
			}

			ITask task = new LoadPackageTask(parameters);
			task.setName("Load " + capFile.getPackageName());

			return task;
		}

		/**
		 * Scans every CAP; two CAPs with the descriptor's load file AID raise "Duplicate package
		 * AID", none gives null.
		 */
		public CapFile getCapFile(HashSet capFiles) {
			Aid packageAid = new Aid(getSection("package").getProperty("loadfileaid"));
			CapFile capFile = null;

			Iterator iter = capFiles.iterator();
			while (iter.hasNext()) {
				CapFile cap = (CapFile)iter.next();
				if (cap.getPackageAid().equals(packageAid)) {
					if (capFile != null) {
						throw new InvalidDataException("Duplicate package AID");
					}

					capFile = cap;
				}
			}

			return capFile;
		}

		/**
		 * Searches a separate set from getCapFile. An entry that loaded only as a CapFile has no
		 * parser here, which leaves hasComponents false.
		 */
		public CapFileParser getCapFileParser(HashSet capFileParsers) {
			Aid packageAid = new Aid(getSection("package").getProperty("loadfileaid"));
			CapFileParser capFileParser = null;

			Iterator iter = capFileParsers.iterator();
			while (iter.hasNext()) {
				CapFileParser cap = (CapFileParser)iter.next();
				if (cap.getPackageAid().equals(packageAid)) {
					if (capFileParser != null) {
						throw new InvalidDataException("Duplicate package AID");
					}

					capFileParser = cap;
				}
			}

			return capFileParser;
		}

		/**
		 * True when any package in the CAP's import component has an AID from the given list.
		 */
		public boolean hasComponents(Aid[] packageAids) {
			if (capFileParser != null) {
				ICapFileParser.IPackageInfo[] packages = capFileParser.getImportComponent().getPackages();

				for (int i = 0; i < packages.length; ++i) {
					for (int j = 0; j < packageAids.length; ++j) {
						if (packages[i].getAid().equals(packageAids[j])) {
							return true;
						}
					}
				}
			}

			return false;
		}

		/**
		 * Maps "|"-separated order items to section names. Example: "Load|Install_A|Other" becomes
		 * "package" and "applet_a", and "Other" is dropped. An item is kept only when its
		 * section's ignore value equals "no" in any case. A missing section or ignore key throws
		 * instead.
		 */
		public List getOrder() {
			List orderList = new ArrayList();

			String[] orders = Legacy.split(getSection("general").getProperty("order"), "|");
			for (int i = 0; i < orders.length; ++i) {
				String item = orders[i].toLowerCase();
				if (item.equalsIgnoreCase("load")) {
					item = "package";
				}
				else if (item.startsWith("install_")) {
					item = "applet_" + item.substring(8);
				}
				else if (item.startsWith("selectable_")) {
					// remains unchanged
				}
				else if (item.startsWith("extradition_")) {
					// remains unchanged
				}
				else {
					item = null; // ignore
				}

				if (item != null && getSection(item).getProperty("ignore").equalsIgnoreCase("no")) {
					orderList.add(item);
				}
			}

			return orderList;
		}

		/**
		 * Names must already be lowercase; an unknown name gives null.
		 */
		public IniSection getSection(String sectionName) {
			return (IniSection)sections.get(sectionName);
		}

		public boolean isEmpty() {
			return sections.isEmpty();
		}
	}

	/**
	 * Parses one section body with java.util.Properties, which reads ISO 8859-1. Keys are
	 * lowercased so lookups by lowercase key ignore case; values keep their case.
	 */
	private static class IniSection {
		private String name;
		private HashMap map = new HashMap();

		public IniSection(String name, byte[] content) throws IOException {
			this.name = name;
			Properties properties = new Properties();
			properties.load(new ByteArrayInputStream(content));

			Iterator iter = properties.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String)iter.next();
				// Keys differing only in case collapse to one entry, and which value survives
				// depends on Properties iteration order.
				map.put(key.toLowerCase(), properties.get(key));
			}
		}

		public String getName() {
			return name;
		}

		public String getProperty(String key) {
			return (String)map.get(key);
		}
	}

	/**
	 * Replaced by each load(); callers holding the Macro see the new tasks.
	 */
	protected Macro _macro = new Macro();

	public JclFile(String filename) {
		_filename = Util.assign(filename);
	}

	public Macro getMacro() {
		return _macro;
	}

	public String getName() {
		return _filename;
	}

	public void load() {
		// Tasks are cleared first, so a failing load leaves an empty task list rather than the
		// previous one.
		_macro.setTasks(new ITask[0]);

		File file = new File(_filename);
		if (!file.canRead()) {
			throw new IllegalStateException("File not readable");
		}

		ZipInputStream unzip = null;
		try {
			HashSet iniCache = new HashSet();
			HashSet capCache = new HashSet();
			HashSet capParserCache = new HashSet();

			unzip = new ZipInputStream(new FileInputStream(file));

			for (ZipEntry entry = unzip.getNextEntry(); entry != null; entry = unzip.getNextEntry()) {
				long longSize = entry.getSize();
				// Entry sizes must fit an int for the fixed buffer; -1 means the size is unknown.
				if (longSize > Integer.MAX_VALUE) {
					throw new InvalidDataException("JCL component exceeds supported bounds");
				}

				int size = (int)longSize;
				Bytes componentBuffer = null;
				// A known size is read until the buffer is full or the stream ends; a short entry
				// keeps only the bytes actually read.
				if (size >= 0) {
					byte[] buffer = new byte[size];
					int bytesRead = 0;
					while (bytesRead < size) {
						int current = unzip.read(buffer, bytesRead, size - bytesRead);
						if (current < 0) {
							break;
						}
						bytesRead += current;
					}
					componentBuffer = new Bytes(buffer, 0, bytesRead);
				}
				else {
					// An unknown size is read through Util.read in 1024-byte steps.
					componentBuffer = Util.read(unzip, 1024 /* default buffer size */);
				}

				// An entry is tried as parser plus CapFile, then as CapFile alone, then as INI.
				// Only non-empty INI results are kept, and entries matching none are silently
				// skipped.
				try {
					capParserCache.add(new CapFileParser(componentBuffer));
					capCache.add(new CapFile(componentBuffer));
				}
				catch(Exception noParsableCapFile) {
					try {
						capCache.add(new CapFile(componentBuffer));
					}
					catch(Exception noCapFile) {
						try {
							IniFile iniFile = new IniFile(componentBuffer);
							if (!iniFile.isEmpty()) {
								iniCache.add(iniFile);
							}
						}
						catch(Exception noIni) {
						}
					}
				}
			}

			// All entries are collected first, so a descriptor may come before its CAP in the
			// archive.
			parseJclCache(iniCache, capCache, capParserCache);
		}
		catch(InvalidDataException e) {
			// InvalidDataException passes through unchanged; every other failure gets the generic
			// message.
			throw e;
		}
		catch(Exception e) {
			throw new InvalidDataException("Invalid or unsupported JCL file content", e);
		}
		finally {
			Util.close(unzip);
		}
	}

	/**
	 * Tasks from each descriptor are appended in turn; the order across descriptors follows
	 * HashSet iteration, not archive order.
	 */
	private void parseJclCache(HashSet iniCache, HashSet capCache, HashSet capParserCache) {
		List tasks = new ArrayList();

		Iterator iter = iniCache.iterator();
		while (iter.hasNext()) {
			IniFile iniFile = (IniFile)iter.next();
			iniFile.contributeTasks(tasks, capCache, capParserCache);
		}

		_macro.setTasks((ITask[])tasks.toArray(new ITask[tasks.size()]));
	}

	/**
	 * Only changes the path used by the next load(); current tasks stay.
	 */
	public void setName(String filename) {
		_filename = Util.assign(filename);
	}

}
