package com.melnerio.offcard.gp.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import com.melnerio.offcard.gp.card.components.GpApplet;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel.SecurityLevel;
import com.melnerio.offcard.gp.keysets.GpKeyFile;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.open.GpEnvironment;
import com.melnerio.offcard.gp.open.AutomaticAuthenticationStrategy;
import com.melnerio.offcard.gp.util.CapFilePathBuilder;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.vop.lite.VopCardChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;

import stubs.card.GpCardStub;

/**
 * RunMacro (MacroExecution) jobs against the card stand-in on a free port: task and macro files,
 * task logs, code generation, LOP and JCL files, the task XML round trip and the option rules.
 */
public class MacroExecutionTest
{
	private static final String PACKAGE = "F00000010001";
	private static final String APPLET = "F0000001000101";

	private static GpCardStub card;
	private static String reader;
	private static Path files;

	@TempDir
	Path tmp;

	@BeforeAll
	static void startCard() throws Exception
	{
		card = GpCardStub.start("-port", "0");
		reader = "-rsimulation|127.0.0.1|" + card.getPort();
		files = Paths.get(MacroExecutionTest.class.getResource("/runmacro/install.xml").toURI()).getParent();
	}

	@AfterAll
	static void stopCard()
	{
		card.close();
		// the root path is global; MacroExecution and the code generation test set it
		CapFilePathBuilder.setRootPath(null);
	}

	private static String file(String name)
	{
		return files.resolve(name).toString();
	}

	@Test
	void taskFilesInstallAndDeleteWithTextAndXmlLogs() throws Exception
	{
		Path textLog = tmp.resolve("install.txt");
		int rc = new MacroExecution().execute(new String[] {reader, "-p" + files, "-k" + file("keys.xml"),
			"-l" + textLog, "-vTaskApdu", file("install.xml")});
		assertEquals(0, rc);
		Set contents = card.contents();
		assertTrue(contents.contains(PACKAGE) && contents.contains(APPLET), contents.toString());
		String text = new String(Files.readAllBytes(textLog), StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("Task Log") && text.contains("Command APDU"), text);

		// the other card management tasks (GP 2.1.1), then the registry tasks of GP 2.2 (an alias instance)
		assertEquals(0, new MacroExecution().execute(new String[] {reader, "-k" + file("keys.xml"), file("tasks.xml")}));
		assertEquals(0, new MacroExecution().execute(new String[] {reader, "-k" + file("keys.xml"), file("gp22.xml")}));
		assertTrue(card.contents().contains(PACKAGE + "03"), card.contents().toString());

		Path xmlLog = tmp.resolve("delete.xml");
		rc = new MacroExecution().execute(new String[] {reader, "-k" + file("keys.xml"), "-l" + xmlLog,
			file("delete.xml")});
		assertEquals(0, rc);
		contents = card.contents();
		assertFalse(contents.contains(PACKAGE) || contents.contains(APPLET), contents.toString());
		// loading validates the log against TaskLog.xsd
		TaskLog log = new TaskLog();
		log.load(xmlLog.toString());
		TaskLogElement delete = log.getTasks()[log.getTasks().length - 2];
		assertTrue(delete.getInfo().startsWith("Delete Card Component") && delete.hasApdus(), delete.getInfo());
	}

	@Test
	void macroFileRunsEveryMacroAndStopsAtTheFirstFailure() throws Exception
	{
		assertEquals(0, new MacroExecution().execute(new String[] {reader, file("macros.xml")}));
		// a failing task ends the run with -2 (exit status 254)
		assertEquals(-2, new MacroExecution().execute(new String[] {reader, file("failing.xml")}));

		// SCP03: a key set in the file, then autodetection from the key file
		assertEquals(0, runOnCard("03", "scp03.xml"));
		// SCP01 (card type GlobalPlatform 2.0.1): PUT DATA, CHANGE PIN and UNBLOCK PIN with C-ENC and C-MAC
		assertEquals(0, runOnCard("01", "gp201.xml"));
	}

	/** Runs the task file with the key file on a card stand-in of its own that speaks the given SCP. */
	private static int runOnCard(String scp, String taskFile) throws Exception
	{
		GpCardStub other = GpCardStub.start("-port", "0", "-scp", scp);
		try
		{
			return new MacroExecution().execute(new String[] {"-rsimulation|127.0.0.1|" + other.getPort(),
				"-k" + file("keys.xml"), file(taskFile)});
		}
		finally
		{
			other.close();
		}
	}

	@Test
	void codeGenerationCompiles() throws Exception
	{
		// the task file names its CAP file relative to the root path (RunMacro -p)
		CapFilePathBuilder.setRootPath(files.toString());
		TaskFile taskFile = new TaskFile(file("install.xml"));
		taskFile.load();
		JavaTaskCodeGenerationContext context = new JavaTaskCodeGenerationContext();
		context.init(new String[] {"generated", "InstallHello", null, null, "keys.xml"});
		taskFile.getMacro().toSourceCode(context);
		String source = context.finish();
		assertEquals(0, context.getNumberOfErrors(), source);

		Path dir = Files.createDirectories(tmp.resolve("generated"));
		Path java = dir.resolve("InstallHello.java");
		Files.write(java, source.getBytes(StandardCharsets.UTF_8));
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		int rc = compiler.run(null, null, null, "-nowarn", "-cp", System.getProperty("java.class.path"), "-d",
			tmp.toString(), java.toString());
		assertEquals(0, rc, source);
	}

	@Test
	void generatedCodeKeepsGrantedMemoryAndClosesTheEncapsulatedChannel() throws Exception
	{
		String aids = "<PackageAid>F0 00 00 01 00 01</PackageAid><AppletClassAid>F0 00 00 01 00 01 01</AppletClassAid>"
			+ "<AppletInstanceAid>F0 00 00 01 00 01 02</AppletInstanceAid>";
		Path file = tmp.resolve("grants.xml");
		Files.write(file, ("<Macro xmlns=\"http://www.gi-de.com/offcard/gptasks/1.0\" Name=\"grants\"><Tasks>"
			+ "<ResetCardTask Initialization=\"Reset\"/><SelectAppletTask Type=\"IssuerSecurityDomain\"/>"
			+ "<InstallForInstallTask Selectable=\"true\">" + aids + "<Privileges/>"
			+ "<CumulativeGrantedVolatileMemory>11 11</CumulativeGrantedVolatileMemory>"
			+ "<CumulativeGrantedNonVolatileMemory>22 22</CumulativeGrantedNonVolatileMemory></InstallForInstallTask>"
			+ "<InstallForAliasTask Selectable=\"true\">" + aids + "<AppletAliasAid>F0 00 00 01 00 01 03</AppletAliasAid>"
			+ "<Privileges/><aliasParametersField>F0 00 00 01 00 01 03</aliasParametersField>"
			+ "<CumulativeGrantedVolatileMemory>33 33</CumulativeGrantedVolatileMemory>"
			+ "<CumulativeGrantedNonVolatileMemory>44 44</CumulativeGrantedNonVolatileMemory></InstallForAliasTask>"
			+ "<UpdateRegistryTask><AppletInstanceAid>F0 00 00 01 00 01 02</AppletInstanceAid>"
			+ "<CumulativeGrantedVolatileMemory>55 55</CumulativeGrantedVolatileMemory>"
			+ "<CumulativeGrantedNonVolatileMemory>66 66</CumulativeGrantedNonVolatileMemory></UpdateRegistryTask>"
			+ "<CloseEncapsulatedSCP03Task/></Tasks></Macro>").getBytes(StandardCharsets.UTF_8));
		TaskFile taskFile = new TaskFile(file.toString());
		taskFile.load();
		JavaTaskCodeGenerationContext context = new JavaTaskCodeGenerationContext();
		context.init(new String[] {"generated", "Grants", null, null, "keys.xml"});
		taskFile.getMacro().toSourceCode(context);
		String source = context.finish();
		assertEquals(0, context.getNumberOfErrors(), source);
		for (String value : new String[] {"11 11", "22 22", "33 33", "44 44", "55 55", "66 66"})
			assertTrue(source.contains("\"" + value + "\""), value + "\n" + source);
		assertTrue(source.contains(".closeEncapsulatedSecureChannel();") && !source.contains("closeOtaSession"), source);

		Path dir = Files.createDirectories(tmp.resolve("generated"));
		Path java = dir.resolve("Grants.java");
		Files.write(java, source.getBytes(StandardCharsets.UTF_8));
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-cp",
			System.getProperty("java.class.path"), "-d", tmp.toString(), java.toString());
		assertEquals(0, rc, source);
	}

	@Test
	void lopAndJclFilesRunThroughTheEnvironment() throws Exception
	{
		Path jcl = tmp.resolve("hello.jcl");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jcl.toFile())))
		{
			zip.putNextEntry(new ZipEntry("hello.cap"));
			zip.write(Files.readAllBytes(files.resolve("hello.cap")));
			zip.putNextEntry(new ZipEntry("hello.ini"));
			zip.write(("[general]\norder=load|install_1|selectable_1\n[package]\nignore=no\nloadfileaid=" + PACKAGE
				+ "\n[applet_1]\nignore=no\nexecutablemoduleaid=" + APPLET + "\napplicationaid=" + APPLET
				+ "\n[selectable_1]\nignore=no\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		JclFile jclFile = new JclFile(jcl.toString());
		jclFile.load();
		assertEquals(2, jclFile.getMacro().getTasks().length);

		Path lop = tmp.resolve("perso.lop");
		Files.write(lop, "rem GET DATA key information\n80 CA 00 E0 \\\n 00\n".getBytes(StandardCharsets.ISO_8859_1));

		IChannelConfig config = new ChannelConfig();
		config.setParameter("Host", "127.0.0.1");
		config.setParameter("Port", Integer.toString(card.getPort()));
		config.setName("simulation");
		ICardChannel channel = VopCardChannel.open(config);
		try
		{
			GpEnvironment open = new GpEnvironment(channel);
			open.getKeyRepository().add(new GpKeyFile(file("keys.xml")));
			open.setAuthenticationStrategy(new AutomaticAuthenticationStrategy());
			open.getIssuerSecurityDomain().sendPersonalizationScript(lop.toString());
			open.execute(jclFile.getMacro().getTasks());
			assertTrue(card.contents().contains(APPLET));
			open.execute(new DeleteCardComponentTask(new Bytes[] {new Bytes(PACKAGE)}, true));
		}
		finally
		{
			channel.close("Leave");
		}
	}

	@Test
	void taskXmlRoundTrip() throws Exception
	{
		Path first = tmp.resolve("first.xml");
		Path second = tmp.resolve("second.xml");
		MacroFile macroFile = new MacroFile(file("macros.xml"));
		macroFile.load();
		macroFile.setName(first.toString());
		macroFile.save();
		MacroFile reloaded = new MacroFile(first.toString());
		reloaded.load();
		reloaded.setName(second.toString());
		reloaded.save();
		assertEquals(new String(Files.readAllBytes(first), StandardCharsets.UTF_8),
			new String(Files.readAllBytes(second), StandardCharsets.UTF_8));
		assertEquals(macroFile.getCollection().getMacros().length, reloaded.getCollection().getMacros().length);
	}

	@Test
	void optionAndPropertiesRules() throws Exception
	{
		// usage, a bad option, no reader, a verbose mode in the wrong case: -1 (exit status 255)
		assertEquals(-1, new MacroExecution().execute(new String[] {"-h"}));
		assertEquals(-1, new MacroExecution().execute(new String[] {reader, "-x", file("install.xml")}));
		assertEquals(-1, new MacroExecution().execute(new String[] {file("install.xml")}));
		assertEquals(-1, new MacroExecution().execute(new String[] {reader, "-vtask", file("install.xml")}));
		assertEquals(-1, new MacroExecution().execute(new String[] {reader, "-cFile", file("install.xml")}));

		// the properties file supplies the reader; an option overrides it; an unknown reader fails
		File properties = tmp.resolve("Runner.properties").toFile();
		Files.write(properties.toPath(), ("ReaderName=" + reader.substring(2) + "\nVerboseMode=Task\n")
			.getBytes(StandardCharsets.ISO_8859_1));
		MacroExecution execution = new MacroExecution();
		execution.setProgramName(tmp.resolve("Runner").toString());
		assertEquals(0, execution.execute(new String[] {file("macros.xml")}));
		assertEquals(-2, execution.execute(new String[] {"-rNo Such Reader 00", file("macros.xml")}));
	}

	/** Writes an SCP03 encapsulation task file (ISD, key set 20 by autodetection, command and AID) and loads it. */
	private TaskFile encapsulatedTaskFile() throws Exception
	{
		Path file = tmp.resolve("enc.xml");
		Files.write(file, ("<Macro xmlns=\"http://www.gi-de.com/offcard/gptasks/1.0\" Name=\"enc\"><Tasks>"
			+ "<SelectAppletTask Type=\"IssuerSecurityDomain\"/><EncapsulatedSCP03Task SecurityLevel=\"01\">"
			+ "<Autodetection Version=\"20\" Identifier=\"00\"/><EncapsulatedCommand>80 F2 40 00 02 4F 00</EncapsulatedCommand>"
			+ "<Aid>A0 00 00 05 59 10 10 01</Aid></EncapsulatedSCP03Task></Tasks></Macro>").getBytes(StandardCharsets.UTF_8));
		TaskFile taskFile = new TaskFile(file.toString());
		taskFile.load();
		return taskFile;
	}

	@Test
	void encapsulatedScp03TaskKeepsCommandAndAidInXml() throws Exception
	{
		TaskFile taskFile = encapsulatedTaskFile();
		taskFile.save();
		taskFile.load();
		EncapsulatedSCP03Task task = (EncapsulatedSCP03Task) taskFile.getMacro().getTasks()[1];
		assertEquals(new Bytes("80 F2 40 00 02 4F 00"), task.getEncapsulatedCommand());
		assertEquals(new Bytes("A0 00 00 05 59 10 10 01"), task.getAid());
	}

	@Test
	void encapsulatedScp03TaskGeneratesTheEncapsulatedChannel() throws Exception
	{
		JavaTaskCodeGenerationContext context = new JavaTaskCodeGenerationContext();
		context.init(new String[] {"", "Enc", null, null, "keys.xml"});
		encapsulatedTaskFile().getMacro().toSourceCode(context);
		String source = context.finish();
		assertTrue(source.contains(".initSecureChannel(new ") && source.contains("\"80 F2 40 00 02 4F 00\"")
			&& source.contains("\"A0 00 00 05 59 10 10 01\""), source);
		Path java = Files.write(tmp.resolve("Enc.java"), source.getBytes(StandardCharsets.UTF_8));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-cp",
			System.getProperty("java.class.path"), "-d", tmp.toString(), java.toString()), source);
	}

	@Test
	void encapsulatedScp03TaskTakesTheKeySetOfItsVersionFromTheKeyFile() throws Exception
	{
		GpCardStub scp03 = GpCardStub.start("-port", "0", "-scp", "03");
		IChannelConfig config = new ChannelConfig();
		config.setParameter("Host", "127.0.0.1");
		config.setParameter("Port", Integer.toString(scp03.getPort()));
		ICardChannel channel = VopCardChannel.open(config);
		try
		{
			// stands in for the OTA session of the module outside this tree: commands go to the card as they are
			GpApplet applet = new GpApplet(channel, new Aid("A0 00 00 00 03 00 00 00")) {
				public boolean isOtaSessionOpen() { return true; }
				protected IChannel getActiveChannel() { return _channel; }
			};
			GpKeyRepository keys = new GpKeyRepository();
			keys.add(new GpKeyFile(file("keys.xml")));
			ITaskEngine engine = (ITaskEngine) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ITaskEngine.class},
				(proxy, method, args) -> method.getName().equals("getKeyRepository") ? keys : applet);
			new EncapsulatedSCP03Task(0x20, 0, SecurityLevel.CMac, new Bytes("80 CA 00 66 00"), new Aid("A0 00 00 05 59 10 10 01"))
				.internalExecute(engine, new GpChannelState(applet.getAid(), SecurityLevel.None));
			assertTrue(applet.isEncapsulatedSCP03SessionOpen());
		}
		finally
		{
			channel.close("Leave");
			scp03.close();
		}
	}

	@Test
	void confidentialLoadTaskSavesAndLoadsBack() throws Exception
	{
		Map parameters = new HashMap();
		parameters.put("confidentialFile", new Bytes("01 02 03"));
		parameters.put("packageAid", new Aid(PACKAGE));
		Element element = new LoadPackageTask(parameters).saveXml(Util.Dom.createDocument().createElement("Tasks"),
			LoadPackageTask.Xml.ElementName.getNamespaceUri(), null, null);
		Map loaded = new LoadPackageTask(element).getParameters();
		assertEquals(new Bytes("01 02 03"), loaded.get("confidentialFile"));
		assertEquals(new Aid(PACKAGE), loaded.get("packageAid"));
	}

	@Test
	void generatedAliasInstallCarriesTheAliasAid() throws Exception
	{
		Path file = tmp.resolve("alias.xml");
		Files.write(file, ("<Macro xmlns=\"http://www.gi-de.com/offcard/gptasks/1.0\" Name=\"alias\"><Tasks>"
			+ "<ResetCardTask Initialization=\"Reset\"/><SelectAppletTask Type=\"IssuerSecurityDomain\"/>"
			+ "<InstallForAliasTask><AppletClassAid>" + APPLET + "</AppletClassAid><AppletInstanceAid>" + APPLET
			+ "</AppletInstanceAid><AppletAliasAid>F0 00 00 01 00 01 09</AppletAliasAid><Privileges/></InstallForAliasTask>"
			+ "</Tasks></Macro>").getBytes(StandardCharsets.UTF_8));
		TaskFile taskFile = new TaskFile(file.toString());
		taskFile.load();
		JavaTaskCodeGenerationContext context = new JavaTaskCodeGenerationContext();
		context.init(new String[] {"generated", "Alias", null, null, "keys.xml"});
		taskFile.getMacro().toSourceCode(context);
		String source = context.finish();
		assertTrue(source.contains(".installAliasAID(") && source.contains("F0 00 00 01 00 01 09"), source);
	}
}
