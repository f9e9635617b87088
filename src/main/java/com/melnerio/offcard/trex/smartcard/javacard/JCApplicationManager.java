package com.melnerio.offcard.trex.smartcard.javacard;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.DataManager;
import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.globalplatform.ApplicationPrivilege;
import com.melnerio.offcard.trex.smartcard.globalplatform.GlobalPlatformCommandSet;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameters;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.DAPGenerator;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.LoadFileCipher;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.LoadFileHashGenerator;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.ReceiptUtils;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.ReceiptVerifier;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.TokenGenerator;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.ChainedCommandCounter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/*******************************************************************************
 *
 * <b>The Java Card access implementation</b>
 * <p>This class implements the DataManager for a Java Card environment and
 * acts as the central facility for access to Java Card objects. It is
 * responsible for the life cycle management of JCPackage objects, representing
 * CAP files and pre-loaded packages and JCApplet objects, representing
 * applet instances. </p>
 * <p>Loading and deletion of CAP files as well as the applet life cycle
 * transition methods are implemented in this class.</p>
 * <p>Load file hashes, DAPs, tokens, load file ciphering and receipt
 * verification are handled by the tools given at construction. The behavior
 * of this class can be adjusted via configuration options.</p>
 ******************************************************************************/
public class JCApplicationManager extends DataManager<GlobalPlatformCommandSet>
    implements Configurable
{
  /**
   * These three flags are copied onto each package created by loadCAPFile(). configure() sets
   * them.
   */
  private boolean loadDescriptorComponent;
  private boolean loadDebugComponent;
  private boolean adjustDirectoryComponent;

  private TokenGenerator tokenGenerator;
  private ReceiptVerifier receiptVerifier;
  private LoadFileHashGenerator hashGenerator;
  private DAPGenerator dapGenerator;
  private LoadFileCipher loadCipher;
  /**
   * A null AID is passed to install for load unchanged and turns off load receipt checks.
   */
  private AID securityDomain;

  /**
   * Packages owned by this manager, newest first. Only load, define, undefine and delete change
   * this list.
   */
  private ArrayList<JCPackage> content;


  /*****************************************************************************
   * Construct a new Javacard access implementation.
   * <p>The passed tools are optional, but may be required by certain Global
   * Platform operations. If a tool is not given and required by an operation,
   * that operation will fail with an exception.</p>
   * @param tokenGen an object to generate card issuer tokens, e.g. for delete.
   * @param receiptChecker an object to verify Global Platform receipts
   * @param hashGen an object to generate CAP file hashs as needed, e.g. during install
   * @param mandatoryDapGen an object for SCP2 mandatory DAP generation.
   *        NOTE: there is no optional DAPGenerator field.
   * @param loadFileCipher a cipher to transform the load data block of a
   *        CAP file on-card, e.g. for Global Platform secure load.
   * @param sdAID the AID of the Security Domain used for code loading.
   ******************************************************************************/
  @NotLogged
  public JCApplicationManager(TokenGenerator tokenGen, ReceiptVerifier receiptChecker,
                              LoadFileHashGenerator hashGen, DAPGenerator mandatoryDapGen,
                              LoadFileCipher loadFileCipher, AID sdAID)
  {
    // If a token or DAP generator is present, a hash generator must also be present, because both
    // sign over the load file hash. Java assertions run only when enabled, so without -ea this
    // rule goes unchecked.
    assert ((mandatoryDapGen == null && tokenGen == null) || hashGen != null) :
           "The hash generator must be non-null if a TokenGenerator or DAPGenerator is given";
    tokenGenerator = tokenGen;
    receiptVerifier = receiptChecker;
    hashGenerator = hashGen;
    dapGenerator = mandatoryDapGen;
    loadCipher = loadFileCipher;
    securityDomain = sdAID;
    content = new ArrayList<>();
  }
  
  /***************************************************************************** 
   * Obtain the currently effective maximum block size for data block 
   * encapsulation in LOAD commands.  
   * See GlobalPlatformCommandSet to get the properties description. 
   * @return the currently effective maximum block size for LOAD commands
   * @deprecated Use commandSet to access this property
   * 
   *****************************************************************************/
  @Deprecated
  public int getLoadBlockSize() { return getCommandSet().getMaximumBlockSize(); }

  /*****************************************************************************
   * Set the maximum block size for data block encapsulation in LOAD commands.  
   * See GlobalPlatformCommandSet to get the properties description.
   * @param size the new maximum block size in bytes
   * @deprecated Use commandSet to access this property
   ******************************************************************************/
  @Deprecated
  public void setLoadBlockSize(int size) { getCommandSet().setMaximumBlockSize(size); }

  
  /*****************************************************************************
   * Obtain the current setting for loading the descriptor component in the
   * CAP file. See setLoadDescriptorComponent() for details.
   * @return true if CAP files will include descriptor during loading; false
   *         otherwise.
   *****************************************************************************/
  public boolean getLoadDescriptorComponent() { return loadDescriptorComponent; }

  /*****************************************************************************
   * Control whether the descriptor component in the CAP file shall be sent during
   * CAP file loading.
   * <p>By default, the descriptor component is not loaded.</p>
   * <p>This setting can also be adjusted via the LoadDescriptorComponent
   * configuration option.</p>
   * @param loadDescriptor true to load the descriptor component, false
   *                       to not load the descriptor component
   *****************************************************************************/
  public void setLoadDescriptorComponent(boolean loadDescriptor) { loadDescriptorComponent = loadDescriptor; }

  /*****************************************************************************
   * Obtain the current setting for loading the debug component in the CAP file
   * See setLoadDebugComponent() for details.
   * @return true if CAP files will include debug information during loading; false
   *         otherwise.
   *****************************************************************************/
  public boolean getLoadDebugComponent() { return loadDebugComponent; }

  /*****************************************************************************
   * Control whether the debug component in the CAP file shall be sent during
   * CAP file loading.
   * <p>By default, the debug component is not loaded.</p>
   * <p>This setting can also be adjusted via the LoadDebugComponent
   * configuration option.</p>
   * @param loadDebug true to load the debug component, false otherwise
   *****************************************************************************/
  public void setLoadDebugComponent(boolean loadDebug) { loadDebugComponent = loadDebug; }

  /*****************************************************************************
   * Obtain the current setting for adjusting directory component in CAP file.
   * See setAdjustDirectoryComponent() for details.
   * @return true if CAP files directory should be adjusted during loading; false otherwise.
   *****************************************************************************/
  public boolean getAdjustDirectoryComponent() { return adjustDirectoryComponent; }

  /*****************************************************************************
   * Control whether the directory component in the CAP file should be adjusted
   * during loading.
   * <p>The AdjustDirectoryComponent configuration option enables it by default.</p>
   * <p>This setting can also be adjusted via the AdjustDirectoryComponent
   * configuration option.</p>
   * @param adjustDirectory true to adjust the directory component, false otherwise
   *****************************************************************************/
  public void setAdjustDirectoryComponent(boolean adjustDirectory) { adjustDirectoryComponent = adjustDirectory; }

  /*****************************************************************************
   * Obtain the AID of the Security Domain currently used for code loading.
   * @return the code loading Security Domain AID
   *****************************************************************************/
  public AID getSecurityDomain() { return securityDomain; }

  /*****************************************************************************
   * Obtain the list of all loaded packages in the card related to this access
   * controller, including a pre-loaded package.
   * @return a new array of all loaded packages
   *****************************************************************************/
  public JCPackage[] getPackages() { return content.toArray(new JCPackage[content.size()]); }

  /*****************************************************************************
   * Adjust the mandatory DAP generator already used during the construction of
   * this instance.
   * @param mandatoryDapGenerator the new DAP Generator
   *****************************************************************************/
  public void setMandatoryDAPGenerator(DAPGenerator mandatoryDapGenerator)
  {
    // This assertion tests the existing hash generator, not the argument. A null DAP generator is
    // accepted and clears mandatory DAP generation.
    assert hashGenerator != null : "No associated Load File Hash Generator";
    dapGenerator = mandatoryDapGenerator;
  }

  /*****************************************************************************
   * Adjust the LoadFileHashGenerator and mandatory DAP generator already used
   * during the construction of this instance.
   * @param hashGen the new Hash Generator
   * @param mandatoryDapGen the new DAPGenerator
   *****************************************************************************/
  public void setMandatoryDAPGenerator(LoadFileHashGenerator hashGen, DAPGenerator mandatoryDapGen)
  {
    // Neither argument is checked here. The rule from the constructor, a hash generator whenever a
    // DAP generator is set, is left to the caller.
    hashGenerator = hashGen;
    dapGenerator = mandatoryDapGen;
  }

  /*****************************************************************************
   * Process the configuration for this class.
   * {@inheritDoc}
   *****************************************************************************/
  @Override
  @NotLogged
  public void configure(ConfigSection mySection, Configuration allConfig)
  {
    // The section passed in is ignored and replaced. Settings are always read from the path built
    // from the two simple class names, "DataManager/JCApplicationManager", whatever section the
    // caller supplied.
    mySection = allConfig.getSection(DataManager.class.getSimpleName() + "/" +
      JCApplicationManager.class.getSimpleName());
    // LoadBlockSize is applied only when the entry is present. It goes through the deprecated
    // setter into the command set's maximum block size.
    if (mySection.containsEntry("LoadBlockSize")) 
    {
      LogUtil.logWarning("*** Deprecated Configuration Options: LoadBlockSize. Please check GlobalPlatformCommandSet documentation. ***");
      setLoadBlockSize(mySection.getValue("LoadBlockSize", 239));
    }
    // Every configure() call overwrites all three flags, including values set earlier through the
    // setters. A missing entry resets its flag to the default given here: false, false and true.
    // Before configure() runs, all three fields hold Java's default of false.
    loadDescriptorComponent = mySection.getValue("LoadDescriptorComponent", false);
    loadDebugComponent = mySection.getValue("LoadDebugComponent", false);
    adjustDirectoryComponent = mySection.getValue("AdjustDirectoryComponent", true);
  }

  /*****************************************************************************
   * Load a CAP file onto the card in the current card session using the default
   * install parameters.
   * <p>You cannot load a pre-loaded package and you cannot load two packages
   * with the same package AID without deleting the first one.</p>
   * @param session the current card session
   * @param capFile the input CAP file
   * @return the created JCPackage object
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public JCPackage loadCAPFile(APDUSession session, String capFile) throws IOException
  {
    return loadCAPFile(session, capFile, null);
  }

  /*****************************************************************************
   * Load a CAP file onto the card in the current card session applying the given
   * install parameters.
   * <p>You cannot load a pre-loaded package and you cannot load two packages
   * with the same package AID without deleting the first one.</p>
   * @param session the current card session
   * @param capFile the input CAP file
   * @param parameters the install parameters
   * @return the created JCPackage object
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public JCPackage loadCAPFile(APDUSession session, String capFile, InstallParameters parameters) throws IOException
  {
    // The three flags are copied onto the new package at creation. Later setter calls on this
    // manager do not affect packages already created.
    JCPackage pkg = JCPackage.createFromCAPFile(capFile);
    pkg.setIncludeDescriptor(loadDescriptorComponent);
    pkg.setIncludeDebug(loadDebugComponent);
    pkg.setAdjustDirectory(adjustDirectoryComponent);
    loadCAPFile(session, pkg, parameters);
    return pkg;
  }

  /*****************************************************************************
   * Load a CAP file onto the card in the current card session using the default
   * install parameters.
   * <p>You cannot load a pre-loaded package and you cannot load two packages
   * with the same package AID without deleting the first one.</p>
   * @param session the current card session
   * @param capFile the input CAP file
   * @return the created JCPackage object
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public JCPackage loadCAPFile(APDUSession session, File capFile) throws IOException
  {
    return loadCAPFile(session, capFile, null);
  }

  /*****************************************************************************
   * Load a CAP file onto the card in the current card session applying the given
   * install parameters.
   * <p>You cannot load a pre-loaded package and you cannot load two packages
   * with the same package AID without deleting the first one.</p>
   * @param session the current card session
   * @param capFile the input CAP file
   * @param parameters the install parameters
   * @return the created JCPackage object
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public JCPackage loadCAPFile(APDUSession session, File capFile, InstallParameters parameters) throws IOException
  {
    // Same as the String overload. The package takes the flags as they stand now.
    JCPackage pkg = JCPackage.createFromCAPFile(capFile);
    pkg.setIncludeDescriptor(loadDescriptorComponent);
    pkg.setIncludeDebug(loadDebugComponent);
    pkg.setAdjustDirectory(adjustDirectoryComponent);
    loadCAPFile(session, pkg, parameters);
    return pkg;
  }

  /*****************************************************************************
   * Load a JCPackage that is created before into the card.
   * <p>You cannot load a pre-loaded package and you cannot load two packages
   * with the same package AID without deleting the first one.</p>
   * <p>The method will use default install parameters.</p>
   * @param session the current card session
   * @param pkg the JCPackage to be loaded
   * @return the number of LOAD commands sent (useful for performance monitoring)
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  @LogFormat(postfix=" LOAD command(s) sent")
  public int loadCAPFile(APDUSession session, JCPackage pkg) throws IOException
  {
    return loadCAPFile(session, pkg, null);
  }

  /*****************************************************************************
   * Load a JCPackage that is created before into the card.
   * <p>You cannot load a pre-loaded package and you cannot load two packages
   * with the same package AID without deleting the first one.</p>
   * @param session the current card session
   * @param pkg the JCPackage to be loaded
   * @param parameters the install parameters
   * @return the number of LOAD command sent (useful for performance monitoring)
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  @LogFormat(postfix=" LOAD command(s) sent")
  public int loadCAPFile(APDUSession session, JCPackage pkg, InstallParameters parameters) throws IOException
  {
    // Pre-loaded packages are rejected before any command reaches the card.
    if (pkg.isPreloaded()) throw new IllegalArgumentException("pre-loaded package");
    GlobalPlatformCommandSet cmdSet = getCommandSet();
    // The package is encoded once. The hash and the LOAD data are built from the same bytes, so
    // the hash always matches what is sent.
    byte[] codedPkg = pkg.toByteArray();
    // With no hash generator, a null hash goes to both INSTALL and LOAD. The constructor assertion
    // expects a generator whenever a token or DAP generator is set.
    byte[] hash = hashGenerator == null ? null :
                                          hashGenerator.generateHash(codedPkg);
    logInfo("loading CAP file of package " +
             (pkg.getName() != null ? pkg.getName().replace('/', '.') :
                                      "<package-name-not-available>"));
    APDUResponse response =
        cmdSet.installForLoad(session, pkg.getAID(), securityDomain, parameters, hash,
                              tokenGenerator);
    // SW1 0x61 means the card holds more response data and SW2 gives its length, so a GET RESPONSE
    // with that length fetches it. The mask keeps the length in 0..255; a raw byte of 0x80 would
    // otherwise read as -128 rather than 128.
    if (response.getSW1() == 0x61) 
      response = cmdSet.getResponse(session, 0, 0, (response.getSW2() & 0xFF));
    // Install for load must succeed and carry exactly the one-byte data field 0x00. No receipt is
    // checked at this step.
    response.checkOK().checkDataField(new byte[] {0x00}); // that's all there is to install for load
    // The counter is attached to the session only for the LOAD step.
    ChainedCommandCounter commandCounter =
        new ChainedCommandCounter(232);
    // The counter sits on the session only around the LOAD call. Its count therefore covers just
    // the LOAD command(s), not the INSTALL or GET RESPONSE commands, and it becomes the return
    // value.
    session.addCommandTransformer(commandCounter);
    // will use one or many load commands
    try
    {
      response = cmdSet.load(session, codedPkg, loadCipher, hash, new DAPGenerator[] {dapGenerator});
    }
    finally
    {
      session.removeCommandTransformer(commandCounter);
    }
    // The final LOAD response can also report pending data with SW1 0x61. It is fetched before the
    // status check and the receipt check.
    if (response.getSW1() == 0x61) 
      response = cmdSet.getResponse(session, 0, 0, (response.getSW2() & 0xFF));
    response.checkOK();
    // A load receipt is checked only when both a verifier and a Security Domain AID are set. It is
    // checked against the final LOAD response, not the INSTALL response.
    if (receiptVerifier != null && securityDomain != null)
    {
      ReceiptUtils.verifyInstallForLoadReceipt(pkg.getAID(), securityDomain, response,
                                               receiptVerifier);
    }
    pkg.setOwner(this);
    // The package is recorded only after the card accepted both INSTALL and LOAD and any receipt
    // matched, so a failure at any step leaves content unchanged. Inserting at index 0 keeps
    // content newest first. getPackages() and deleteAll() therefore handle packages in reverse
    // load order.
    content.add(0, pkg);
    // The count is the number of LOAD commands sent, not including INSTALL or GET RESPONSE.
    return commandCounter.getCount();
  }

  /*****************************************************************************
   * Define a new package not associated with a CAP file, but to be considered
   * part of the card's pre-loaded content.
   * @param aid the AID of the package
   * @param name the name of the package
   * @param version the package version
   * @param classAIDs the AIDs of all contained applet classes
   * @return a new JCPackage representing the pre-loaded package
   *****************************************************************************/
  public JCPackage definePreloadedPackage(AID aid, String name,
                                          Version version, AID...classAIDs)
  {
    // A pre-loaded package is recorded locally without any card command. It goes at the front of
    // content, like a loaded one.
    JCPackage result = JCPackage.definePreloadedPackage(aid, name,
                                                        version, classAIDs);
    result.setOwner(this);
    content.add(0, result);
    return result;
  }

  /*****************************************************************************
   * Remove a package previously defined via definePreloadedPackage().
   * @param pkg the package that was returned by definePreloadedPackage()
   *****************************************************************************/
  public void undefinePreloadedPackage(JCPackage pkg)
  {
    // Only pre-loaded packages may be removed this way. Loaded ones must go through
    // deleteCAPFile().
    if (!pkg.isPreloaded())
    {
      throw new IllegalStateException("package " + pkg + " is not a pre-loaded package");
    }
    // A package with applet instances cannot be undefined. Those instances must be removed first.
    if (pkg.getAppletInstances().length > 0)
    {
      throw new IllegalStateException("package " + pkg + " still has installed applet instances");
    }
    // This also enforces that this manager owns the package.
    undefinePackage(pkg);
  }

  /*****************************************************************************
   * Remove a package.
   * @param pkg the package to be removed
   *****************************************************************************/
  public void undefinePackage(JCPackage pkg)
  {
    // Ownership decides who may remove a package. A null owner means it is not defined, and a
    // different owner means another manager handles it.
    JCApplicationManager am = pkg.getOwner();
    if (am == null)
    {
      throw new IllegalStateException("package " + pkg + " is not currently defined");
    }
    if (am != this)
    {
      throw new IllegalStateException("package " + pkg + " has not been defined by this application manager");
    }
    // This is bookkeeping only and sends no card command. A loaded CAP file stays on the card.
    pkg.setOwner(null);
    content.remove(pkg);
  }

  /*****************************************************************************
   * Remove a previously defined applet from its package.
   * @param applet the applet instance
   *****************************************************************************/
  public void undefineApplet(JCApplet applet)
  {
    // Ownership is taken from the applet's package.
    JCApplicationManager am = applet.getPackage().getOwner();
    if (am == null)
    {
      throw new IllegalStateException("applet " + applet + " is not currently defined");
    }
    if (am != this)
    {
      throw new IllegalStateException("applet " + applet + " has not been defined by this application manager");
    }
    // This is bookkeeping only. The applet stays on the card.
    applet.getPackage().removeApplet(applet);
  }

  /*****************************************************************************
   * Delete a package consisting of a CAP file.
   * This method will also delete all instantiated applets contained in that package.
   * @param session the current card session
   * @param pkg the currently loaded package
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public void deleteCAPFile(APDUSession session, JCPackage pkg) throws IOException
  {
    JCApplicationManager am = pkg.getOwner();
    GlobalPlatformCommandSet cmdSet = getCommandSet();
    // Pre-loaded packages exist only in this manager's bookkeeping and have no CAP file on the
    // card to delete.
    boolean loaded = !pkg.isPreloaded();
    if (am == null)
    {
      throw new IllegalStateException("package " + pkg + " is not currently loaded");
    }
    if (am != this)
    {
      throw new IllegalStateException("package " + pkg + " has not been " +
                                      (loaded ? "loaded" : "defined") +
                                      " by this application manager");
    }
    // All applet instances are deleted before the package. For a pre-loaded package this is the
    // only card action.
    for (JCApplet applet : pkg.getAppletInstances()) deleteApplet(session, applet);
    // Only loaded packages receive DELETE and leave content. A pre-loaded package stays defined
    // and owned, with its applets gone.
    if (loaded)
    {
      APDUResponse response =
          cmdSet.delete(session, pkg.getAID(), tokenGenerator);
      if (response.getSW1() == 0x61) 
        response = cmdSet.getResponse(session, 0, 0, (response.getSW2() & 0xFF));
      response.checkOK();
      // Unlike the load receipt, the delete receipt needs only a verifier, not a Security Domain
      // AID.
      if (receiptVerifier != null)
      {
        ReceiptUtils.verifyDeleteReceipt(pkg.getAID(), response, receiptVerifier);
      }
      // Local state is cleared only after DELETE succeeded and any receipt matched. A failure
      // leaves the package recorded.
      pkg.setOwner(null);
      content.remove(pkg); 
    }
  }

  /*****************************************************************************
   * Delete all loaded packages and all instantiated applets contained in these
   * packages.
   * @param session the current card session
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public void deleteAll(APDUSession session) throws IOException
  {
    // This loops over the fresh array from getPackages(), not over content itself. deleteCAPFile()
    // removes entries from content during the loop, and iterating the live list would fail.
    for (JCPackage pkg: getPackages())
      deleteCAPFile(session, pkg);
  }

  /*****************************************************************************
   * Delete all applet instances contained in all packages.
   * @param session the current card session
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public void deleteAllApplets(APDUSession session) throws IOException
  {
    // This works on a snapshot of the packages. The packages themselves stay loaded and recorded.
    for (JCPackage pkg: getPackages())
    {
      for (JCApplet applet: pkg.getAppletInstances())
        deleteApplet(session, applet);
    }
  }

  /*****************************************************************************
   * Delete all applet instances contained in a package.
   * @param session the current card session
   * @param pkg the package
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public void deleteAllApplets(APDUSession session, JCPackage pkg)
    throws IOException
  {
    // The same ownership rules as deleteCAPFile() apply. The package itself stays loaded.
    JCApplicationManager am = pkg.getOwner();
    if (am == null)
    {
      throw new IllegalStateException("package " + pkg + " is not currently loaded");
    }
    if (am != this)
    {
      throw new IllegalStateException("package " + pkg + " has not been " +
                                      (pkg.isPreloaded() ? "defined" : "loaded") +
                                      " by this application manager");
    }
    for (JCApplet applet: pkg.getAppletInstances())
      deleteApplet(session, applet);
  }

  /*****************************************************************************
   * Install an applet instance from a package that is already loaded on the card
   * and make it selectable. For the GP parameter default settings see
   * installForInstallSelectable() method in GlobalPlatformCommandSet.
   * <p>The application itself is used as instance AID.</p>
   * @param session the current card session
   * @param appletClass the application to be installed
   * @return the applet instance object
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public JCApplet installApplication(APDUSession session, JCApplication appletClass)
    throws IOException
  {
    // The application object itself is passed as the instance AID. The cast on null picks the
    // overload that takes InstallParameters rather than the privileges varargs one.
    return installApplication(session, appletClass, appletClass,
                              (InstallParameters) null,
                              ApplicationPrivilege.NO_PRIVILEGES);
  }

  /*****************************************************************************
   * Install an applet instance from a package that is already loaded on the card
   * and make it selectable. For the GP parameter default settings see
   * installForInstallSelectable() method in GlobalPlatformCommandSet.
   * @param session the current card session
   * @param appletClass the application to be installed
   * @param instanceAID the AID of the applet instance to be created
   * @return the applet instance object
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public JCApplet installApplication(APDUSession session, JCApplication appletClass,
                                     @LogFormat(prefix = "instance_aid=", format=Form.HEX_2_DIGIT)
                                     AID instanceAID)
    throws IOException
  {
    return installApplication(session, appletClass, instanceAID,
                              (InstallParameters) null,
                              ApplicationPrivilege.NO_PRIVILEGES);
  }

  /*****************************************************************************
   * Install an applet instance from a package that is already loaded on the card
   * and make it selectable. For the GP parameter default settings see
   * installForInstallSelectable() method in GlobalPlatformCommandSet.
   * @param session the current card session
   * @param appletClass the application to be installed
   * @param instanceAID the AID of the applet instance to be created
   * @param parameters the install parameters
   * @return the applet instance object
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public JCApplet installApplication(APDUSession session, JCApplication appletClass,
                                     @LogFormat(prefix = "instance_aid=", format=Form.HEX_2_DIGIT)
                                     AID instanceAID,
                                     InstallParameters parameters)
    throws IOException
  {
    return installApplication(session, appletClass, instanceAID, parameters,
                              ApplicationPrivilege.NO_PRIVILEGES);
  }

  /*****************************************************************************
   * Install an applet instance from a package that is already loaded on the card
   * and make it selectable, using no install parameters.
   * @param session the current card session
   * @param appletClass the application to be installed
   * @param instanceAID the AID of the applet instance to be created
   * @param privileges the new applet's privileges
   * @return the applet instance object
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public JCApplet installApplication(APDUSession session, JCApplication appletClass,
                                     @LogFormat(prefix = "instance_aid=", format=Form.HEX_2_DIGIT)
                                     AID instanceAID,
                                     @LogFormat(format=Form.VAR_ARGS)
                                     ApplicationPrivilege...privileges)
    throws IOException
  {
    return installApplication(session, appletClass, instanceAID, null, privileges);
  }

  /*****************************************************************************
   * Install an applet instance from a package that is already loaded on the card
   * and make it selectable.
   * @param session the current card session
   * @param appletClass the application to be installed
   * @param instanceAID the AID of the applet instance to be created
   * @param parameters the install parameters
   * @param privileges the new applet's privileges
   * @return the applet instance object
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public JCApplet installApplication(APDUSession session, JCApplication appletClass,
                                     @LogFormat(prefix = "instance_aid=", format=Form.HEX_2_DIGIT)
                                     AID instanceAID,
                                     InstallParameters parameters,
                                     @LogFormat(format=Form.VAR_ARGS)
                                     ApplicationPrivilege... privileges)
    throws IOException
  {
    GlobalPlatformCommandSet cmdSet = getCommandSet();
    JCPackage pkg = appletClass.getPackage();
    // Membership is tested with contains() against this manager's list, not through the package
    // owner. A package defined or loaded by another manager is rejected here.
    if (!content.contains(pkg))
    {
      throw new IllegalArgumentException("package " + pkg.toString() +
                                         " of application " + appletClass.toString() +
                                         " is not currently loaded by this content manager");
    }
    // No ownership check is done on the applet class beyond its package being in content.
    APDUResponse response =
        cmdSet.installForInstallSelectable(session, pkg.getAID(), appletClass,
                                           instanceAID, parameters, tokenGenerator,
                                           privileges);
    if (response.getSW1() == 0x61) 
      response = cmdSet.getResponse(session, 0, 0, (response.getSW2() & 0xFF));
    response.checkOK();
    // Only a verifier is needed here, not a Security Domain AID.
    if (receiptVerifier != null)
    {
      ReceiptUtils.verifyInstallForInstallSelectableReceipt(pkg.getAID(), instanceAID, response,
                                                            receiptVerifier);
    }
    // The local instance is created only after the card accepted the install and any receipt
    // matched. It starts out selectable.
    return appletClass.createInstance(instanceAID, true);
  }

  /*****************************************************************************
   * Install an applet instance from a package that is already loaded on the card
   * but do not make it selectable. For the GP parameter default settings see
   * installForInstall() method in GlobalPlatformCommandSet.
   * <p>The application itself is used as instance AID.</p>
   * @param session the current card session
   * @param appletClass the application to be installed
   * @return the applet instance object
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public JCApplet installOnly(APDUSession session, JCApplication appletClass)
    throws IOException
  {
    // The application doubles as its own instance AID. The cast picks the InstallParameters
    // overload.
    return installOnly(session, appletClass, appletClass, (InstallParameters) null,
                       ApplicationPrivilege.NO_PRIVILEGES);
  }

  /*****************************************************************************
   * Install an applet instance from a package that is already loaded on the card
   * but do not make it selectable. For the GP parameter default settings see
   * installForInstall() method in GlobalPlatformCommandSet.
   * @param session the current card session
   * @param appletClass the application to be installed
   * @param instanceAID the AID of the applet instance to be created
   * @return the applet instance object
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public JCApplet installOnly(APDUSession session, JCApplication appletClass,
                              @LogFormat(prefix = "instance_aid=", format=Form.HEX_2_DIGIT)
                              AID instanceAID)
    throws IOException
  {
    return installOnly(session, appletClass, instanceAID, (InstallParameters) null,
                       ApplicationPrivilege.NO_PRIVILEGES);
  }

  /*****************************************************************************
   * Install an applet instance from a package that is already loaded on the card
   * but do not make it selectable. For the GP parameter default settings see
   * installForInstall() method in GlobalPlatformCommandSet.
   * @param session the current card session
   * @param appletClass the application to be installed
   * @param instanceAID the AID of the applet instance to be created
   * @param parameters the install parameters
   * @return the applet instance object
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public JCApplet installOnly(APDUSession session, JCApplication appletClass,
                              @LogFormat(prefix = "instance_aid=", format=Form.HEX_2_DIGIT)
                              AID instanceAID,
                              InstallParameters parameters)
    throws IOException
  {
    return installOnly(session, appletClass, instanceAID, parameters,
                       ApplicationPrivilege.NO_PRIVILEGES);
  }

  /*****************************************************************************
   * Install an applet instance from a package that is already loaded on the card
   * but do not make it selectable, using no install parameters.
   * @param session the current card session
   * @param appletClass the application to be installed
   * @param instanceAID the AID of the applet instance to be created
   * @param privileges the new applet's privileges
   * @return the applet instance object
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public JCApplet installOnly(APDUSession session, JCApplication appletClass,
                              @LogFormat(prefix = "instance_aid=", format=Form.HEX_2_DIGIT)
                              AID instanceAID,
                              @LogFormat(format=Form.VAR_ARGS)
                              ApplicationPrivilege...privileges)
    throws IOException
  {
    return installOnly(session, appletClass, instanceAID, null, privileges);
  }

  /*****************************************************************************
   * Install an applet instance from a package that is already loaded on the card
   * but do not make it selectable.
   * @param session the current card session
   * @param appletClass the application to be installed
   * @param instanceAID the AID of the applet instance to be created
   * @param parameters the install parameters
   * @param privileges the new applet's privileges
   * @return the applet instance object
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public JCApplet installOnly(APDUSession session, JCApplication appletClass,
                              @LogFormat(prefix = "instance_aid=", format=Form.HEX_2_DIGIT)
                              AID instanceAID,
                              InstallParameters parameters,
                              @LogFormat(format=Form.VAR_ARGS)
                              ApplicationPrivilege... privileges)
    throws IOException
  {
    GlobalPlatformCommandSet cmdSet = getCommandSet();
    JCPackage pkg = appletClass.getPackage();
    if (!content.contains(pkg))
    {
      throw new IllegalArgumentException("package " + pkg.toString() +
                                         " of application " + appletClass.toString() +
                                         " is not currently loaded by this content manager");
    }
    APDUResponse response =
        cmdSet.installForInstall(session, pkg.getAID(), appletClass,
                                 instanceAID, parameters, tokenGenerator,
                                 privileges);
    if (response.getSW1() == 0x61) 
      response = cmdSet.getResponse(session, 0, 0, (response.getSW2() & 0xFF));
    response.checkOK();
    if (receiptVerifier != null)
    {
      ReceiptUtils.verifyInstallForInstallReceipt(pkg.getAID(), instanceAID, response,
                                                            receiptVerifier);
    }
    // Same as installApplication(), except the new instance starts out not selectable.
    return appletClass.createInstance(instanceAID, false);
  }

  /*****************************************************************************
   * Make an installed applet instance from a package that is already loaded on
   * the card selectable. Uses default installation parameter of
   * GlobalPlatformCommandSet.
   * @param session the current card session
   * @param applet the applet to be made selectable
   * @return the applet instance object
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public JCApplet makeSelectable(APDUSession session, JCApplet applet) throws IOException
  {
    // The cast on null picks the InstallParameters overload rather than the privileges varargs
    // one.
    return makeSelectable(session, applet, (InstallParameters) null,
                          ApplicationPrivilege.NO_PRIVILEGES);
  }

  /*****************************************************************************
   * Make an installed applet instance from a package that is already loaded on
   * the card selectable, using the given install parameters.
   * @param session the current card session
   * @param applet the applet to be made selectable
   * @param parameters the install parameters
   * @return the applet instance object
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public JCApplet makeSelectable(APDUSession session, JCApplet applet,
                                 InstallParameters parameters)
    throws IOException
  {
    return makeSelectable(session, applet, parameters, ApplicationPrivilege.NO_PRIVILEGES);
  }

  /*****************************************************************************
   * Make an installed applet instance from a package that is already loaded on
   * the card selectable, using no install parameters.
   * @param session the current card session
   * @param applet the applet to be made selectable
   * @param privileges the new applet's privileges
   * @return the applet instance object
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public JCApplet makeSelectable(APDUSession session, JCApplet applet,
                                 @LogFormat(format=Form.VAR_ARGS)
                                 ApplicationPrivilege...privileges)
    throws IOException
  {
    return makeSelectable(session, applet, null, privileges);
  }

  /*****************************************************************************
   * Make an installed applet instance from a package that is already loaded on
   * the card selectable, using the given install parameters (if given).
   * @param session the current card session
   * @param applet the applet to be made selectable
   * @param parameters the install parameters
   * @param privileges the new applet's privileges
   * @return the applet instance object
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public JCApplet makeSelectable(APDUSession session, JCApplet applet,
                                 InstallParameters parameters,
                                 @LogFormat(format=Form.VAR_ARGS)
                                 ApplicationPrivilege...privileges)
    throws IOException
  {
    // There is no ownership check here, unlike the package operations. Any applet object can be
    // passed.
    GlobalPlatformCommandSet cmdSet = getCommandSet();
    APDUResponse response =
        cmdSet.installForMakeSelectable(session, applet, parameters,
                                        tokenGenerator, privileges);
    if (response.getSW1() == 0x61) 
      response = cmdSet.getResponse(session, 0, 0, (response.getSW2() & 0xFF));
    response.checkOK();
    // The receipt is checked against the AID of the applet's package and the applet.
    if (receiptVerifier != null)
    {
      ReceiptUtils.verifyInstallForMakeSelectableReceipt(applet.getPackage().getAID(),
                                                         applet,
                                                         response,
                                                         receiptVerifier);
    }
    // The applet is marked selectable only after the card accepted the command and any receipt
    // matched.
    applet.setSelectable(true);
    return applet;
  }

  /*****************************************************************************
   * Select an applet (SELECT by AID, first or only occurrence).
   * @param session the current card session
   * @param applet the applet to select
   * @return the APDU response to the SELECT command
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public APDUResponse selectApplet(APDUSession session, JCApplet applet)
    throws IOException
  {
    GlobalPlatformCommandSet cmdSet = getCommandSet();
    // The selection is by AID, first or only occurrence. Pending response data is fetched before
    // the status check, and the checked response is returned to the caller.
    APDUResponse response = cmdSet.selectFirstOrOnly(session, applet);
    if (response.getSW1() == 0x61) 
      response = cmdSet.getResponse(session, 0, 0, (response.getSW2() & 0xFF));
    return response.checkOK();
  }

  /*****************************************************************************
   * Remove an applet instance from card memory.
   * @param session the current card session
   * @param applet the applet to be deleted
   * @throws IOException on unexpected communication issues
   *****************************************************************************/
  public void deleteApplet(APDUSession session, JCApplet applet) throws IOException
  {
    // There is no ownership check here. deleteCAPFile() and the deleteAll methods call this for
    // each instance.
    GlobalPlatformCommandSet cmdSet = getCommandSet();
    APDUResponse response =
        cmdSet.delete(session, applet, tokenGenerator);
    if (response.getSW1() == 0x61) 
      response = cmdSet.getResponse(session, 0, 0, (response.getSW2() & 0xFF));
    response.checkOK();
    if (receiptVerifier != null)
    {
      ReceiptUtils.verifyDeleteReceipt(applet, response, receiptVerifier);
    }
    // Local state changes only after the card confirmed the delete. The applet leaves its package
    // and is marked not selectable.
    applet.getPackage().removeApplet(applet);
    applet.setSelectable(false);
  }

}
