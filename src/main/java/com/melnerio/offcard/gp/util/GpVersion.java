/*
 * Builds four fixed property sets that describe which GlobalPlatform card commands, command
 * options, key set types and privilege values each supported specification level offers, and
 * exposes each set as a public constant. The static initializer fills a fresh StringProperties per
 * level with integer, hex, boolean and string entries, then hands it to the constructor, which
 * keeps only the unmodifiable() view. Callers either pick a constant directly or turn a version
 * text into one through from, then read flags through getProperties. from matches against
 * toString, and toString reads the "Version.Info" entry, so that entry is the single key that ties
 * a text to a constant.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.IProperties;
import com.melnerio.offcard.util.StringProperties;

/** All supported GlobalPlatform specification versions. */
public final class GpVersion {

  /**
   * Blank final constants: Java requires each to be assigned exactly once, which the static block
   * below does in order V201, V211, V22, V23, before any static method of the class can run.
   */
  public static final GpVersion V201;
  public static final GpVersion V211;

  public static final GpVersion V22;

  public static final GpVersion V23;

  /**
   * Get GpVersion object from version info string.
   *
   * @param versionInfo version info string
   * @return GpVersion object for given version
   * @throws IllegalArgumentException if version is unknown
   */
  public static GpVersion from(final String versionInfo) {
    // Tries each constant in turn and compares the whole stored "Version.Info" text,
    // case-sensitively, through String.equals; for example "GP 2.2" fails the first two checks and
    // returns V22 on the third, while "gp 2.2" matches nothing. A null argument makes every equals
    // call return false, so it also reaches the exception.
    if (V201.toString().equals(versionInfo)) return V201;
    if (V211.toString().equals(versionInfo)) return V211;
    if (V22.toString().equals(versionInfo)) return V22;
    if (V23.toString().equals(versionInfo)) return V23;
    // Any text that matches none of the four "Version.Info" values ends here, including null and
    // texts that differ only in spacing or case.
    throw new IllegalArgumentException("unknown version info");
  }

  static {
    // One local variable is reused, but a new StringProperties is created before each block, so no
    // version's entries are shared with another's and each constructor call receives its own set.
    StringProperties properties;

    properties = new StringProperties();
    // "Version" holds this level's GpVersionProperty constant, while "Version.Info" holds the text
    // that toString returns and from matches against.
    properties.setIntProperty("Version", GpVersionProperty.GP_V201);
    properties.setStringProperty("Version.Info", "GP/OP 2.0.1'");
    // Stored through the hex setter as 0xFF, which is 255 in decimal; all four levels use the same
    // value.
    properties.setHexIntProperty("Cmd.Apdu.MaxDataSize", 0xFF);
    properties.setBooleanProperty("Cmd.ChangePin", true);
    properties.setBooleanProperty("Cmd.Delete", true);
    properties.setBooleanProperty("Cmd.Delete.Key", true);
    properties.setBooleanProperty("Cmd.Delete.Key.AllVersions", true);
    properties.setBooleanProperty("Cmd.Delete.Multiple", true);
    properties.setBooleanProperty("Cmd.GetData", true);
    properties.setBooleanProperty("Cmd.GetData.FreeSpace", true);
    // A single string of three colon-separated tokens rather than a list; every level stores the
    // identical text.
    properties.setStringProperty("Cmd.GetData.FreeSpace.Set", "C5:C6:C7");
    properties.setBooleanProperty("Cmd.GetData.KeyInfo", true);
    properties.setBooleanProperty("Cmd.GetStatus", true);
    properties.setBooleanProperty("Cmd.GetStatus.P1Isd", true);
    properties.setBooleanProperty("Cmd.GetStatus.P1Applets", true);
    properties.setBooleanProperty("Cmd.GetStatus.P1Packages", true);
    properties.setBooleanProperty("Cmd.GetStatus.P2Data", true);
    properties.setBooleanProperty("Cmd.InitializeUpdate", true);
    properties.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", true);
    properties.setBooleanProperty("Cmd.Install", true);
    // Cmd.Install.Version, Lcs.Version, Privileges.Version, Scp.Version and Sd.Hierarchy.Version
    // are each set to the same GpVersionProperty constant as "Version" within every block, so
    // per-feature levels and the overall level always agree here.
    properties.setIntProperty("Cmd.Install.Version", GpVersionProperty.GP_V201);
    properties.setBooleanProperty("Cmd.Install.Token", true);
    properties.setBooleanProperty("Cmd.Install.Token.Rsa", true);
    // Unlike the hex entries, this one goes through the plain integer setter with decimal 1024,
    // and all four levels share it.
    properties.setIntProperty("Cmd.Rsa.KeyLength", 1024);
    // Cmd.Install.Token.Des is false for V201, V211 and V23 and true only in the V22 block.
    properties.setBooleanProperty("Cmd.Install.Token.Des", false);
    properties.setBooleanProperty("Cmd.Install.P1Load", true);
    properties.setBooleanProperty("Cmd.Install.P1Install", true);
    properties.setBooleanProperty("Cmd.Install.P1MakeSelectable", true);
    properties.setBooleanProperty("Cmd.Install.P1InstallMakeSelectable", true);
    properties.setBooleanProperty("Cmd.Install.Install.Ca", true);
    properties.setBooleanProperty("Cmd.Install.Install.Ea", true);
    properties.setBooleanProperty("Cmd.Load", true);
    properties.setBooleanProperty("Cmd.Load.Dap", true);
    properties.setBooleanProperty("Cmd.Load.Dap.Des", true);
    properties.setBooleanProperty("Cmd.Load.Dap.Des.Full", true);
    properties.setBooleanProperty("Cmd.Load.Dap.Des.Retail", true);
    properties.setBooleanProperty("Cmd.Load.Dap.Rsa", true);
    properties.setBooleanProperty("Cmd.PutData", true);
    properties.setBooleanProperty("Cmd.PutKey", true);
    properties.setHexIntProperty("Cmd.PutKey.DesId", 0x80);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", true);
    // Cmd.PutKey.KeySet.Rsa.Private.Crt and Cmd.PutKey.KeySet.Dm.Des are false in V201, V211 and
    // V23 and true only for V22.
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Rsa.Private.Crt", false);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Des", false);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa.Receipt.Des", false);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Generic", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Sc.3Des", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Sc.DesMaster", true);
    // The DES and AES DEK key identifiers are both 0x7E, and that pair is repeated unchanged in
    // every block.
    properties.setHexIntProperty("Cmd.PutKey.KeySet.Dek.Des.Ki", 0x7E);
    properties.setHexIntProperty("Cmd.PutKey.KeySet.Dek.Aes.Ki", 0x7E);
    properties.setBooleanProperty("Cmd.Select", true);
    properties.setBooleanProperty("Cmd.SetStatus", true);
    properties.setBooleanProperty("Cmd.UnblockPin", true);
    properties.setIntProperty("Lcs.Version", GpVersionProperty.GP_V201);
    properties.setIntProperty("Privileges.Version", GpVersionProperty.GP_V201);
    // Privilege sets are stored as single strings whose token formats differ by level: V201 holds
    // one token, the other levels hold three space-separated tokens, and the SD set below uses
    // colon separators.
    properties.setStringProperty("Privileges.Appl.Set", "1E");
    properties.setStringProperty("Privileges.Sd.Set", "80:C0:81:20:60:21");
    properties.setBooleanProperty("Scp", true);
    properties.setIntProperty("Scp.Version", GpVersionProperty.GP_V201);
    properties.setBooleanProperty("Scp.KeySet.3Des", true);
    properties.setBooleanProperty("Scp.KeySet.DesMaster", true);
    // V201 and V23 store three colon-separated names here, while V211 and V22 store only the first
    // of them.
    properties.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC");
    properties.setIntProperty("Sd.Hierarchy.Version", GpVersionProperty.GP_V201);
    // The finished V201 set goes to the constructor, which keeps the unmodifiable() result; the
    // local variable is reassigned right after, so this set is not touched again in the block.
    V201 = new GpVersion(properties);

    // Compared with V201, the V211 block adds Cmd.Delete.Related, the P1Extradition and
    // P1Personalization install options, Cmd.Select.Isd and the StoreData entries. It does not set
    // Cmd.ChangePin, Cmd.PutData or Cmd.UnblockPin.
    properties = new StringProperties();
    properties.setIntProperty("Version", GpVersionProperty.GP_V211);
    properties.setStringProperty("Version.Info", "GP 2.1.1");
    properties.setHexIntProperty("Cmd.Apdu.MaxDataSize", 0xFF);
    properties.setBooleanProperty("Cmd.Delete", true);
    properties.setBooleanProperty("Cmd.Delete.Key", true);
    properties.setBooleanProperty("Cmd.Delete.Key.AllVersions", true);
    properties.setBooleanProperty("Cmd.Delete.Multiple", true);
    properties.setBooleanProperty("Cmd.Delete.Related", true);
    properties.setBooleanProperty("Cmd.GetData", true);
    properties.setBooleanProperty("Cmd.GetData.FreeSpace", true);
    properties.setStringProperty("Cmd.GetData.FreeSpace.Set", "C5:C6:C7");
    properties.setBooleanProperty("Cmd.GetData.KeyInfo", true);
    properties.setBooleanProperty("Cmd.GetStatus", true);
    properties.setBooleanProperty("Cmd.GetStatus.P1Isd", true);
    properties.setBooleanProperty("Cmd.GetStatus.P1Applets", true);
    properties.setBooleanProperty("Cmd.GetStatus.P1Packages", true);
    properties.setBooleanProperty("Cmd.GetStatus.P2Data", true);
    properties.setBooleanProperty("Cmd.InitializeUpdate", true);
    properties.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", true);
    properties.setBooleanProperty("Cmd.Install", true);
    properties.setIntProperty("Cmd.Install.Version", GpVersionProperty.GP_V211);
    properties.setBooleanProperty("Cmd.Install.Token", true);
    properties.setBooleanProperty("Cmd.Install.Token.Rsa", true);
    properties.setIntProperty("Cmd.Rsa.KeyLength", 1024);
    properties.setBooleanProperty("Cmd.Install.Token.Des", false);
    properties.setBooleanProperty("Cmd.Install.P1Load", true);
    properties.setBooleanProperty("Cmd.Install.P1Install", true);
    properties.setBooleanProperty("Cmd.Install.P1MakeSelectable", true);
    properties.setBooleanProperty("Cmd.Install.P1InstallMakeSelectable", true);
    // P1Extradition and P1Personalization are set only in the V211 and V22 blocks.
    properties.setBooleanProperty("Cmd.Install.P1Extradition", true);
    properties.setBooleanProperty("Cmd.Install.P1Personalization", true);
    properties.setBooleanProperty("Cmd.Install.Install.Ca", true);
    properties.setBooleanProperty("Cmd.Install.Install.Ea", true);
    properties.setBooleanProperty("Cmd.Load.Dap", true);
    properties.setBooleanProperty("Cmd.Load.Dap.Des", true);
    properties.setBooleanProperty("Cmd.Load.Dap.Des.Full", true);
    properties.setBooleanProperty("Cmd.Load.Dap.Des.Retail", true);
    properties.setBooleanProperty("Cmd.Load.Dap.Rsa", true);
    properties.setBooleanProperty("Cmd.PutKey", true);
    properties.setHexIntProperty("Cmd.PutKey.DesId", 0x80);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Rsa.Private.Crt", false);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Des", false);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa.Receipt.Des", false);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Generic", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Sc.3Des", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Sc.DesMaster", true);
    properties.setHexIntProperty("Cmd.PutKey.KeySet.Dek.Des.Ki", 0x7E);
    properties.setHexIntProperty("Cmd.PutKey.KeySet.Dek.Aes.Ki", 0x7E);
    properties.setBooleanProperty("Cmd.Select", true);
    properties.setBooleanProperty("Cmd.Select.Isd", true);
    properties.setBooleanProperty("Cmd.SetStatus", true);
    // The four Cmd.StoreData entries appear only in the V211 and V22 blocks.
    properties.setBooleanProperty("Cmd.StoreData", true);
    properties.setBooleanProperty("Cmd.StoreData.Ber", true);
    properties.setBooleanProperty("Cmd.StoreData.Dgi", true);
    properties.setBooleanProperty("Cmd.StoreData.Ber.Default", true);
    properties.setIntProperty("Lcs.Version", GpVersionProperty.GP_V211);
    properties.setIntProperty("Privileges.Version", GpVersionProperty.GP_V211);
    // Same three-token application privilege text as V22 and V23; only V201 differs with a single
    // token.
    properties.setStringProperty("Privileges.Appl.Set", "1E BF F0");
    properties.setStringProperty("Privileges.Sd.Set", "80:C0:C1:A0:E0:E1");
    properties.setBooleanProperty("Scp", true);
    properties.setIntProperty("Scp.Version", GpVersionProperty.GP_V211);
    properties.setBooleanProperty("Scp.KeySet.3Des", true);
    properties.setBooleanProperty("Scp.KeySet.DesMaster", true);
    properties.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK");
    properties.setIntProperty("Sd.Hierarchy.Version", GpVersionProperty.GP_V211);
    // Second constant assigned; V22 and V23 are still unassigned at this point in class
    // initialization.
    V211 = new GpVersion(properties);

    // The V22 block starts from V211's entries and adds registry-update install options, extra
    // install tag flags, PutKey and Delete chaining flags and BerLengthCodec, and it switches
    // several DES and RSA key set flags to true.
    properties = new StringProperties();
    properties.setIntProperty("Version", GpVersionProperty.GP_V22);
    properties.setStringProperty("Version.Info", "GP 2.2");
    properties.setHexIntProperty("Cmd.Apdu.MaxDataSize", 0xFF);
    properties.setBooleanProperty("Cmd.Delete", true);
    properties.setBooleanProperty("Cmd.Delete.Key", true);
    properties.setBooleanProperty("Cmd.Delete.Key.AllVersions", true);
    properties.setBooleanProperty("Cmd.Delete.Multiple", true);
    properties.setBooleanProperty("Cmd.Delete.Related", true);
    properties.setBooleanProperty("Cmd.GetData", true);
    properties.setBooleanProperty("Cmd.GetData.FreeSpace", true);
    properties.setStringProperty("Cmd.GetData.FreeSpace.Set", "C5:C6:C7");
    properties.setBooleanProperty("Cmd.GetData.KeyInfo", true);
    properties.setBooleanProperty("Cmd.GetStatus", true);
    properties.setBooleanProperty("Cmd.GetStatus.P1Isd", true);
    properties.setBooleanProperty("Cmd.GetStatus.P1Applets", true);
    properties.setBooleanProperty("Cmd.GetStatus.P1Packages", true);
    properties.setBooleanProperty("Cmd.GetStatus.P2Data", true);
    // Cmd.GetStatus.P2RegistryData is present only in the V22 block.
    properties.setBooleanProperty("Cmd.GetStatus.P2RegistryData", true);
    properties.setBooleanProperty("Cmd.InitializeUpdate", true);
    properties.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", true);
    properties.setBooleanProperty("Cmd.Install", true);
    properties.setIntProperty("Cmd.Install.Version", GpVersionProperty.GP_V22);
    properties.setBooleanProperty("Cmd.Install.Token", true);
    properties.setBooleanProperty("Cmd.Install.Token.Rsa", true);
    properties.setIntProperty("Cmd.Rsa.KeyLength", 1024);
    properties.setBooleanProperty("Cmd.Install.Token.Des", true);
    properties.setBooleanProperty("Cmd.Install.P1Load", true);
    properties.setBooleanProperty("Cmd.Install.P1Install", true);
    properties.setBooleanProperty("Cmd.Install.P1MakeSelectable", true);
    properties.setBooleanProperty("Cmd.Install.P1InstallMakeSelectable", true);
    properties.setBooleanProperty("Cmd.Install.P1Extradition", true);
    properties.setBooleanProperty("Cmd.Install.P1Personalization", true);
    // P1RegistryUpdate and the five Cmd.Install.RegistryUpdate.* entries below exist only for V22.
    properties.setBooleanProperty("Cmd.Install.P1RegistryUpdate", true);
    properties.setBooleanProperty("Cmd.Install.Install.A0", true);
    properties.setBooleanProperty("Cmd.Install.Install.A1", true);
    properties.setBooleanProperty("Cmd.Install.Install.Ca", true);
    properties.setBooleanProperty("Cmd.Install.Install.Ea", true);
    properties.setBooleanProperty("Cmd.Install.Install.GP22.B0", true);
    properties.setBooleanProperty("Cmd.Install.Install.82", true);
    properties.setBooleanProperty("Cmd.Install.Install.83", true);
    properties.setBooleanProperty("Cmd.Install.RegistryUpdate.A0", true);
    properties.setBooleanProperty("Cmd.Install.RegistryUpdate.A1", true);
    properties.setBooleanProperty("Cmd.Install.RegistryUpdate.82", true);
    properties.setBooleanProperty("Cmd.Install.RegistryUpdate.83", true);
    properties.setBooleanProperty("Cmd.Install.RegistryUpdate.Open", true);
    properties.setBooleanProperty("Cmd.Load.Dap", true);
    properties.setBooleanProperty("Cmd.Load.Dap.Des", true);
    properties.setBooleanProperty("Cmd.Load.Dap.Des.Full", true);
    properties.setBooleanProperty("Cmd.Load.Dap.Des.Retail", true);
    properties.setBooleanProperty("Cmd.Load.Dap.Rsa", true);
    properties.setBooleanProperty("Cmd.PutKey", true);
    properties.setHexIntProperty("Cmd.PutKey.DesId", 0x80);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Rsa.Private.Crt", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Des", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa.Receipt.Des", false);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Generic", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Sc.3Des", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Sc.DesMaster", true);
    // Both chaining flags are set explicitly to false in V22 and V23, while the V201 and V211
    // blocks do not set them at all.
    properties.setBooleanProperty("Cmd.PutKey.P1Chaining", false);
    properties.setBooleanProperty("Cmd.Delete.P1Chaining", false);
    properties.setHexIntProperty("Cmd.PutKey.KeySet.Dek.Des.Ki", 0x7E);
    properties.setHexIntProperty("Cmd.PutKey.KeySet.Dek.Aes.Ki", 0x7E);
    properties.setBooleanProperty("Cmd.Select", true);
    properties.setBooleanProperty("Cmd.Select.Isd", true);
    properties.setBooleanProperty("Cmd.SetStatus", true);
    properties.setBooleanProperty("Cmd.StoreData", true);
    properties.setBooleanProperty("Cmd.StoreData.Ber", true);
    properties.setBooleanProperty("Cmd.StoreData.Dgi", true);
    properties.setBooleanProperty("Cmd.StoreData.Ber.Default", true);
    properties.setIntProperty("Lcs.Version", GpVersionProperty.GP_V22);
    properties.setIntProperty("Privileges.Version", GpVersionProperty.GP_V22);
    properties.setStringProperty("Privileges.Appl.Set", "1E BF F0");
    // Nine colon-separated tokens of six hex digits each, a longer form than the two-digit tokens
    // used by V201, V211 and V23.
    properties.setStringProperty("Privileges.Sd.Set", "800000:C00000:C10000:A00000:E00000:E10000:804000:C04000:C14000");
    properties.setBooleanProperty("Scp", true);
    properties.setIntProperty("Scp.Version", GpVersionProperty.GP_V22);
    properties.setBooleanProperty("Scp.KeySet.3Des", true);
    properties.setBooleanProperty("Scp.KeySet.DesMaster", true);
    properties.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK");
    properties.setIntProperty("Sd.Hierarchy.Version", GpVersionProperty.GP_V22);
    // BerLengthCodec is set only in the V22 block.
    properties.setBooleanProperty("BerLengthCodec", true);
    // Third constant assigned, built from the V22 set.
    V22 = new GpVersion(properties);

    // The V23 block repeats V201's key list, including Cmd.ChangePin, Cmd.Load, Cmd.PutData and
    // Cmd.UnblockPin and the same SD privilege and DesMaster texts. It differs in its level
    // constants, its "Version.Info" text, the three-token application privilege set and the two
    // explicit chaining flags.
    properties = new StringProperties();
    properties.setIntProperty("Version", GpVersionProperty.GP_V23);
    properties.setStringProperty("Version.Info", "GP/OP 2.3'");
    properties.setHexIntProperty("Cmd.Apdu.MaxDataSize", 0xFF);
    properties.setBooleanProperty("Cmd.ChangePin", true);
    properties.setBooleanProperty("Cmd.Delete", true);
    properties.setBooleanProperty("Cmd.Delete.Key", true);
    properties.setBooleanProperty("Cmd.Delete.Key.AllVersions", true);
    properties.setBooleanProperty("Cmd.Delete.Multiple", true);
    properties.setBooleanProperty("Cmd.GetData", true);
    properties.setBooleanProperty("Cmd.GetData.FreeSpace", true);
    properties.setStringProperty("Cmd.GetData.FreeSpace.Set", "C5:C6:C7");
    properties.setBooleanProperty("Cmd.GetData.KeyInfo", true);
    properties.setBooleanProperty("Cmd.GetStatus", true);
    properties.setBooleanProperty("Cmd.GetStatus.P1Isd", true);
    properties.setBooleanProperty("Cmd.GetStatus.P1Applets", true);
    properties.setBooleanProperty("Cmd.GetStatus.P1Packages", true);
    properties.setBooleanProperty("Cmd.GetStatus.P2Data", true);
    properties.setBooleanProperty("Cmd.InitializeUpdate", true);
    properties.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", true);
    properties.setBooleanProperty("Cmd.Install", true);
    properties.setIntProperty("Cmd.Install.Version", GpVersionProperty.GP_V23);
    properties.setBooleanProperty("Cmd.Install.Token", true);
    properties.setBooleanProperty("Cmd.Install.Token.Rsa", true);
    properties.setIntProperty("Cmd.Rsa.KeyLength", 1024);
    properties.setBooleanProperty("Cmd.Install.Token.Des", false);
    properties.setBooleanProperty("Cmd.Install.P1Load", true);
    properties.setBooleanProperty("Cmd.Install.P1Install", true);
    properties.setBooleanProperty("Cmd.Install.P1MakeSelectable", true);
    properties.setBooleanProperty("Cmd.Install.P1InstallMakeSelectable", true);
    properties.setBooleanProperty("Cmd.Install.Install.Ca", true);
    properties.setBooleanProperty("Cmd.Install.Install.Ea", true);
    properties.setBooleanProperty("Cmd.Load", true);
    properties.setBooleanProperty("Cmd.Load.Dap", true);
    properties.setBooleanProperty("Cmd.Load.Dap.Des", true);
    properties.setBooleanProperty("Cmd.Load.Dap.Des.Full", true);
    properties.setBooleanProperty("Cmd.Load.Dap.Des.Retail", true);
    properties.setBooleanProperty("Cmd.Load.Dap.Rsa", true);
    properties.setBooleanProperty("Cmd.PutData", true);
    properties.setBooleanProperty("Cmd.PutKey", true);
    properties.setHexIntProperty("Cmd.PutKey.DesId", 0x80);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Rsa.Private.Crt", false);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Des", false);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa.Receipt.Des", false);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Generic", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Sc.3Des", true);
    properties.setBooleanProperty("Cmd.PutKey.KeySet.Sc.DesMaster", true);
    properties.setBooleanProperty("Cmd.PutKey.P1Chaining", false);
    properties.setBooleanProperty("Cmd.Delete.P1Chaining", false);
    properties.setHexIntProperty("Cmd.PutKey.KeySet.Dek.Des.Ki", 0x7E);
    properties.setHexIntProperty("Cmd.PutKey.KeySet.Dek.Aes.Ki", 0x7E);
    properties.setBooleanProperty("Cmd.Select", true);
    properties.setBooleanProperty("Cmd.SetStatus", true);
    properties.setBooleanProperty("Cmd.UnblockPin", true);
    properties.setIntProperty("Lcs.Version", GpVersionProperty.GP_V23);
    properties.setIntProperty("Privileges.Version", GpVersionProperty.GP_V23);
    properties.setStringProperty("Privileges.Appl.Set", "1E BF F0");
    properties.setStringProperty("Privileges.Sd.Set", "80:C0:81:20:60:21");
    properties.setBooleanProperty("Scp", true);
    properties.setIntProperty("Scp.Version", GpVersionProperty.GP_V23);
    properties.setBooleanProperty("Scp.KeySet.3Des", true);
    properties.setBooleanProperty("Scp.KeySet.DesMaster", true);
    properties.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC");
    properties.setIntProperty("Sd.Hierarchy.Version", GpVersionProperty.GP_V23);
    // Last assignment in the static block; after it all four constants are non-null, which from
    // relies on when it calls toString on each one.
    V23 = new GpVersion(properties);
  }

  /**
   * Holds the view returned by unmodifiable(), not the set passed in; it is assigned only in the
   * constructor.
   */
  private IProperties _properties;

  /**
   * Public, so other code can build extra instances from any property set; from never returns
   * those, because it only checks the four constants. A null argument fails with a
   * NullPointerException when unmodifiable() is called on it.
   */
  public GpVersion(final IProperties properties) {
    this._properties = properties.unmodifiable();
  }

  /**
   * Get configuration properties for GlobalPlatform version.
   *
   * @return configuration properties
   */
  public IProperties getProperties() {
    // Returns the same stored view on every call, so callers read flags through the wrapper made
    // in the constructor rather than through the original StringProperties.
    return this._properties;
  }

  @Override
  public String toString() {
    // Falls back to "unknown version" when "Version.Info" is absent. None of the four constants
    // uses that text, so from never returns a constant for it, and it throws for that input.
    return this._properties.getStringProperty("Version.Info", "unknown version");
  }

}
