package com.melnerio.offcard.xtrex.smartcard.jc3;

import static com.melnerio.offcard.trex.core.internal.Reflector.getAccessibleMethod;
import static com.melnerio.offcard.trex.core.internal.Reflector.invoke;
import static com.melnerio.offcard.trex.core.logging.Form.HEX_2_DIGIT;
import static com.melnerio.offcard.xtrex.util.StringUtil.toHexString;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.DataManager;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.net.http.HTTPClientSession;
import com.melnerio.offcard.trex.net.http.HTTPResponse;
import com.melnerio.offcard.trex.smartcard.globalplatform.ApplicationPrivilege;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameters;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV.Type;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Manager for applications that are conform to the open platform concept of Java Card 3.0
 */
public class JC3ApplicationManager extends DataManager<JC3CommandSet> implements Configurable {
  
  /**
   * These methods are looked up by name once, when the class is initialised. Renaming or changing
   * the parameters of the target methods in JC3Module, JC3Application or JC3ServletApplication
   * must be mirrored in these strings.
   */
  private static final Method JC3_MODULE_GET_OWNER = getAccessibleMethod(JC3Module.class, "getOwner");
  private static final Method JC3_MODULE_SET_OWNER = getAccessibleMethod(JC3Module.class, "setOwner", JC3ApplicationManager.class);
  private static final Method JC3_MODULE_REMOVE_APPLET = getAccessibleMethod(JC3Module.class, "removeApplet", JC3Applet.class);
  private static final Method JC3_APPLICATION_CREATE_INSTANCE = getAccessibleMethod(JC3Application.class, "createInstance", AID.class);
  private static final Method JC3_SERVLET_APPLICATION_CREATE_INSTANCE = getAccessibleMethod(JC3ServletApplication.class, "createInstance", String.class);
  private static final Method JC3_MODULE_REMOVE_SERVLET = getAccessibleMethod(JC3Module.class, "removeServlet", JC3Servlet.class);
  
  private ArrayList<JC3Module> content;
  private int version;
  private int modulCounter = 'A';

  
  @NotLogged
  public JC3ApplicationManager() {
    this(null);
  }
  
  @NotLogged
  public JC3ApplicationManager(AID sdAID) {
    content = new ArrayList<>();
  }
  
  /**
   * Load a JC3 application to the remote smart card.
   * <p>
   * @param session   secure smart card session
   * @param moduleFile  JC3 module file
   * @return the client module
   * @throws java.io.IOException 
   *  communication was not successful
   */
  public JC3Module loadJC3Module(Session<?, ?, ?> session, String moduleFile) throws IOException {
    return loadJC3Module(session, moduleFile, null);
  }
  
  public JC3Module loadJC3Module(Session<?, ?, ?> session, String moduleFile, InstallParameters parameters) throws IOException {
    JC3Module mod = JC3Module.createJC3Module(this, moduleFile, getModuleName());
    loadJC3Module(session, mod, parameters);
    return mod;
  }

  /**
   * Load a JC3 application to the remote smart card.
   * <p>
   * @param session   secure smart card session
   * @param module  JC3 client module
   * @param parameters Detailed parameter to load the application to the card
   * @return always 1
   * @throws java.io.IOException 
   *  communication was not successful
   */
  @LogFormat(postfix=" LOAD command sent")
  @SuppressFBWarnings(value="DM_DEFAULT_ENCODING", justification="platform default character encoding is OK")
  public int loadJC3Module(Session<?, ?, ?> session, JC3Module module, InstallParameters parameters) throws IOException {
    JC3CommandSet cmdSet = getCommandSet();

    TLV tlvfile = new TLV(0x82, module.toByteArray(), Type.BER_TLV);
    TLV tlvLoadFileType = new TLV(0x80, new byte[]{ module.getJC3FileType().getValue() }, Type.BER_TLV);
    TLV tlvLoadfile = new TLV(0xA7, tlvLoadFileType, Type.BER_TLV).add(tlvfile);
    TLV tlvLoadFileId = new TLV(0x82, module.getName().getBytes(), Type.BER_TLV);
    TLV tlvLoad = new TLV(0xA0, tlvLoadFileId, Type.BER_TLV).add(tlvLoadfile);
    TLV tlvInstallParameter = new TLV(0xA2, tlvLoad, Type.BER_TLV);
    
    HTTPResponse httpResponse = cmdSet.load((HTTPClientSession)session, tlvInstallParameter);
    checkResponse(httpResponse);

    // The owner is set and the module recorded only after checkResponse succeeds. A failed load
    // therefore leaves the module unowned and absent from content.
    invoke(JC3_MODULE_SET_OWNER, module, this);
    // The newest module goes first. Later membership tests in the install methods use contains(),
    // so they depend on the module's equals().
    content.add(0, module);
      
    return 1;
  }


  /**
   * 
   * Delete a JC3 module from the smart card
   * @param session Session
   * @param module Module to delete
   * @throws IOException 
   */
  @SuppressFBWarnings(value="DM_DEFAULT_ENCODING", justification="platform default character encoding is OK")
  public void deleteModule(Session<?, ?, ?> session, JC3Module module) throws IOException {
    // The owner is read reflectively. It is null when the module was never loaded or was already
    // deleted, and a different manager when another instance loaded it. Both cases throw before
    // anything is sent to the card.
    JC3ApplicationManager am = (JC3ApplicationManager)invoke(JC3_MODULE_GET_OWNER, module);
    JC3CommandSet cmdSet = getCommandSet();

    if(am == null) {
      throw new IllegalStateException("module "+ module +" is not currently loaded");
    } else if(am != this) {
      throw new IllegalStateException("module "+ module +" has not been loaded by this application manager");
    } else {
      // delete all applets and servlets of this module from card
      if(module instanceof JC3ExtendedAppletApplicationModule) {
        for(JC3Applet applet : module.getAppletInstances()) {
          deleteApplet(session, applet);
        }
      }
      if(module instanceof JC3WebApplicationModule) {
        for(JC3Servlet servlet : module.getServletInstances()) {
          deleteServlet(session, servlet);
        }
      }
      // Layout: A0 { A0 { A2 { A0 { 80 moduleName } } } }, using the same module name that was
      // sent as tag 0x82 on load.
      TLV tlvLoadFileId = new TLV(0x80, module.getName().getBytes(), Type.BER_TLV);
      TLV tlvLoadFile = new TLV(0xA0, tlvLoadFileId, Type.BER_TLV);
      TLV tlvContent = new TLV(0xA2, tlvLoadFile, Type.BER_TLV);
      TLV tlvCardContent = new TLV(0xA0, tlvContent, Type.BER_TLV);
      TLV deleteParameter = new TLV(0xA0, tlvCardContent, Type.BER_TLV);
      
      HTTPResponse httpResponse = cmdSet.delete((HTTPClientSession)session, deleteParameter);
      checkResponse(httpResponse);
      
      // Clears ownership so a later deleteModule on the same module throws "not currently loaded".
      invoke(JC3_MODULE_SET_OWNER, module, (JC3ApplicationManager)null);
      content.remove(module);
      
    }
  }



  /**
   * Installs an application to the connected smart card.
   * @param session secure smart card session
   * @param appletClass Type class of applet that is to be installed
   * @return  client APP instance
   * @throws java.io.IOException 
   *  communication was not successful
   */
  public JC3Applet installApplication(Session<?, ?, ?> session, JC3Application appletClass) throws IOException {
    // appletClass is passed in the instance-AID slot, so the installed instance gets the
    // application's own AID.
    return installApplication(session, appletClass, appletClass, (InstallParameters)null, ApplicationPrivilege.NO_PRIVILEGES);
  }

  /**
   * Installs an application to the connected smart card.
   * @param session secure smart card session
   * @param appletClass Type class of applet that is to be installed
   * @param instanceAID instance AID of applet that is to be installed
   * @return  client APP instance
   * @throws java.io.IOException 
   *  communication was not successful
   */
  public JC3Applet installApplication(Session<?, ?, ?> session, JC3Application appletClass, @LogFormat(prefix="instance_aid=", format=HEX_2_DIGIT) AID instanceAID) throws IOException {
    return installApplication(session, appletClass, instanceAID, (InstallParameters)null, ApplicationPrivilege.NO_PRIVILEGES);
  }

  /**
   * Installs an application to the connected smart card.
   * @param session secure smart card session
   * @param appletClass Type class of applet that is to be installed
   * @param instanceAID instance AID of applet that is to be installed
   * @param parameters Installation parameter
   * @return  client APP instance
   * @throws java.io.IOException 
   *  communication was not successful
   */
  public JC3Applet installApplication(Session<?, ?, ?> session, JC3Application appletClass, @LogFormat(prefix="instance_aid=", format=HEX_2_DIGIT) AID instanceAID, InstallParameters parameters) throws IOException {
    return installApplication(session, appletClass, instanceAID, parameters, ApplicationPrivilege.NO_PRIVILEGES);
  }

  /**
   * Installs an application to the connected smart card.
   * @param session secure smart card session
   * @param appletClass Type class of applet that is to be installed
   * @param instanceAID instance AID of applet that is to be installed
   * @param privileges Privileges of the applet that is to be installed
   * @return  client APP instance
   * @throws java.io.IOException 
   *  communication was not successful
   */
  public JC3Applet installApplication(Session<?, ?, ?> session, JC3Application appletClass, @LogFormat(prefix="instance_aid=", format=HEX_2_DIGIT) AID instanceAID, ApplicationPrivilege... privileges) throws IOException {
    return installApplication(session, appletClass, instanceAID, null, privileges);
  }

  /**
   * Installs an application to the connected smart card.
   * @param session secure smart card session
   * @param appletClass Type class of applet that is to be installed
   * @param instanceAID instance AID of applet that is to be installed
   * @param parameters Installation parameter
   * @param privileges Privileges of the applet that is to be installed
   * @return  client APP instance
   * @throws java.io.IOException 
   *  communication was not successful
   */
  @SuppressFBWarnings(value="DM_DEFAULT_ENCODING", justification="platform default character encoding is OK")
  public JC3Applet installApplication(Session<?, ?, ?> session, JC3Application appletClass, @LogFormat(prefix="instance_aid=", format=HEX_2_DIGIT) AID instanceAID, InstallParameters parameters, ApplicationPrivilege... privileges) throws IOException {
    JC3Applet result = null;
    JC3CommandSet cmdSet = getCommandSet();

    JC3Module module = appletClass.getJC3Module();
    // The module must have been loaded by this manager instance. Modules loaded through another
    // manager are rejected even if they are on the card.
    if(!content.contains(module)) {
      throw new IllegalArgumentException("module "+ module.toString() +" of application "+ appletClass.toString() +" is not currently loaded by this content manager");
    }
    
    // Layout: A2 { A1 { 82 appURI, A4 { A0 { 80 moduleName, 81 instanceURI } } } }. Installation
    // is sent with the same load command as module loading.
    TLV tlvAppId = new TLV(0x82, this.getURI(appletClass).getBytes(), Type.BER_TLV);
    TLV tlvLoadFileId = new TLV(0x80, appletClass.getJC3Module().getName().getBytes(), Type.BER_TLV);
    TLV tlvModuleId = new TLV(0x81, this.getURI(instanceAID).getBytes(), Type.BER_TLV);
    TLV tlvCode = new TLV(0xA0, tlvLoadFileId, Type.BER_TLV).add(tlvModuleId);
    TLV tlvInstantiate = new TLV(0xA4, tlvCode, Type.BER_TLV);
    TLV tlvConfigure = new TLV(0xA1, tlvAppId, Type.BER_TLV).add(tlvInstantiate);
    TLV tlvInstallParameter = new TLV(0xA2, tlvConfigure, Type.BER_TLV);

    HTTPResponse httpResponse = cmdSet.load((HTTPClientSession)session, tlvInstallParameter);
    checkResponse(httpResponse);

    // The client-side instance is created only after the card accepted the install.
    result = (JC3Applet)invoke(JC3_APPLICATION_CREATE_INSTANCE, appletClass, instanceAID);
    
    return result;
  }

  
  /**
   * Delete an applet from the smart card.
   * @param session secure smart card session
   * @param applet The applet to delete
   * @throws java.io.IOException 
   *  communication was not successful
   */
  @SuppressFBWarnings(value="DM_DEFAULT_ENCODING", justification="platform default character encoding is OK")
  public void deleteApplet(Session<?, ?, ?> session, JC3Applet applet) throws IOException {
    JC3CommandSet cmdSet = getCommandSet();

    // Applet deletion uses a different layout from module and servlet deletion: 30 { A2 { 30 { 04
    // appletURI } } }.
    TLV tlvAppId = new TLV(0x30, new TLV(0x4, this.getURI(applet).getBytes(), Type.BER_TLV), Type.BER_TLV);
    TLV tlvContent = tlvAppId;
    TLV tlvCardContent = new TLV(0x30, new TLV(0xa2, tlvContent, Type.BER_TLV), Type.BER_TLV);
    TLV deleteParameter = tlvCardContent;

    HTTPResponse httpResponse = cmdSet.delete((HTTPClientSession)session, deleteParameter);
    checkResponse(httpResponse);
    // The applet is removed from its module only after the card confirmed deletion.
    invoke(JC3_MODULE_REMOVE_APPLET, applet.getJC3Module(), applet);
  }

  /**
   * Delete an servlet from the smart card.
   * @param session secure smart card session
   * @param servlet The servlet to delete
   * @throws java.io.IOException 
   *  communication was not successful
   */
  @SuppressFBWarnings(value="DM_DEFAULT_ENCODING", justification="platform default character encoding is OK")
  public void deleteServlet(Session<?, ?, ?> session, JC3Servlet servlet) throws IOException {
    JC3CommandSet cmdSet = getCommandSet();
    
    // Layout: A0 { A0 { A2 { 81 servletURI } } }. The servlet's own URI identifies it on the card.
    TLV tlvAppId = new TLV(0x81, servlet.getURI().toString().getBytes(), Type.BER_TLV);
    TLV tlvContent = new TLV(0xa2, tlvAppId, Type.BER_TLV);
    TLV tlvCardContent = new TLV(0xa0, tlvContent, Type.BER_TLV);
    TLV deleteParameter = new TLV(0xa0, tlvCardContent, Type.BER_TLV);

    HTTPResponse httpResponse = cmdSet.delete((HTTPClientSession)session, deleteParameter);
    checkResponse(httpResponse);
    invoke(JC3_MODULE_REMOVE_SERVLET, servlet.getJC3Module(), servlet);
  }

  /**
   * Installs a servlet under the URI of its servlet application.
   * @param session secure smart card session
   * @param servletClass servlet application that is to be installed
   * @return  client servlet instance
   * @throws IOException 
   *  communication was not successful
   */
  public JC3Servlet installServletApplication(Session<?, ?, ?> session, JC3ServletApplication servletClass) throws IOException {
    // With no explicit URI, the servlet is installed under the URI of its servlet application.
    return installServletApplication(session, servletClass, servletClass.getURI().toString());
  }
  
  /**
   * Installs a servlet to the connected smart card.
   * <p>
   * @param session secure smart card session
   * @param servletClass servlet application that is to be installed
   * @param uri uri of the installed servlet
   * @return  client servlet instance
   * @throws java.io.IOException 
   *  communication was not successful
   */
  @SuppressFBWarnings(value="DM_DEFAULT_ENCODING", justification="platform default character encoding is OK")
  public JC3Servlet installServletApplication(Session<?, ?, ?> session, JC3ServletApplication servletClass, String uri) throws IOException {
    JC3Servlet result = null;
    JC3CommandSet cmdSet = getCommandSet();
    JC3Module module = servletClass.getJC3Module();

    if(!content.contains(module)) {
      throw new IllegalArgumentException("module "+ module.toString() +" of application "+ servletClass.toString() +" is not currently loaded by this content manager");
    }
    
    // This is the same install layout as installApplication, except that tag 0x82 carries the
    // application name instead of an AID URI, and tag 0x81 carries the given URI.
    TLV tlvAppId = new TLV(0x82, servletClass.getName().getBytes(), Type.BER_TLV);
    TLV tlvLoadFileId = new TLV(0x80, servletClass.getJC3Module().getName().getBytes(), Type.BER_TLV);
    TLV tlvModuleId = new TLV(0x81, uri.getBytes(), Type.BER_TLV);
    TLV tlvCode = new TLV(0xA0, tlvLoadFileId, Type.BER_TLV).add(tlvModuleId);
    TLV tlvInstantiate = new TLV(0xA4, tlvCode, Type.BER_TLV);
    TLV tlvConfigure = new TLV(0xA1, tlvAppId, Type.BER_TLV).add(tlvInstantiate);
    TLV tlvInstallParameter = new TLV(0xA2, tlvConfigure, Type.BER_TLV);

    HTTPResponse httpResponse = cmdSet.load((HTTPClientSession)session, tlvInstallParameter);
    checkResponse(httpResponse);

    // The client servlet is bound to the same uri string that was sent to the card.
    result = (JC3Servlet)invoke(JC3_SERVLET_APPLICATION_CREATE_INSTANCE, servletClass, uri);
    
    return result;
  }

  private void checkResponse(HTTPResponse httpResponse) throws IOException {
    
    // Status and headers are checked before the body is read, so a wrong content type or admin
    // protocol fails here and no TLV parsing is attempted.
    httpResponse.checkOK();
    httpResponse.checkHeader("Content-Type", "application/vnd.globalplatform.card-content-mgt-response;version=2.0");
    httpResponse.checkHeader("X-Admin-Protocol", "globalplatform-remote-admin/2.0");
    
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    httpResponse.getEntity().writeTo(out);
    byte[] responseData = out.toByteArray();
    
    LogUtil.logInfo("<-- "+toHexString(responseData, 2));
    
    // The whole body must parse as a single BER-TLV. The outer tag is expected to be 0x62.
    TLV gpResponse = new TLV(responseData, Type.BER_TLV);

    // check response data according to global platform specification to simplify error detection
    try {
      // Java assertions, so these checks run only when the JVM has assertions enabled (-ea). If
      // any lookup returns null, the NullPointerException is caught and the remaining checks are
      // skipped, so a response without tag 0x80 or 0x81 passes unchecked.
      assert(gpResponse.getTag() == 0x62):"GP Response tag != 0x62";
      // Array.getInt on a byte[] reads only the first byte and sign-extends it: {0x02, 0x00} gives
      // 2, and {0x81} gives -127. An empty value array throws ArrayIndexOutOfBoundsException,
      // which is not caught here.
      int expVersion = Array.getInt(gpResponse.find(0x80).getValue(), 0);
      // version comes from configure() and defaults to 1, so an unconfigured manager expects a
      // first byte of 0x01 under tag 0x80.
      assert(version == expVersion):"version mismatch, "+ version +" != "+ expVersion;
      int status = Array.getInt(gpResponse.find(0x81).getValue(), 0);
      assert(status == 0):"status code of response is "+ status +"; 0 expected";
    } catch(NullPointerException e) {
      // don't check anything
    }    
  }
  
  
  public String getURI(AID aid) {
    // The result has the form //aid/<RID hex>/<PIX hex>.
    StringBuffer sb = new StringBuffer("//aid/");
    
    sb.append(toHexString(aid.getRID(), 2)).append("/");
    sb.append(toHexString(aid.getPIX(), 2));
    
    // Removes the '[', ']' and ',' characters that the hex text may contain, leaving only the hex
    // digits between the slashes.
    return sb.toString().replace("[", "").replace("]", "").replace(",", "");
  }

  public String getModuleName() {
    // Each call returns the next single character, starting at 'A': "A", then "B", then "C". The
    // counter belongs to this manager instance and is not reset.
    return String.valueOf((char)(modulCounter++));
  }
  
  @Override
  @NotLogged
  public void configure(ConfigSection mySection, Configuration allConfig) {
    // A missing "version" entry falls back to 1. This value is compared against tag 0x80 of every
    // card response.
    version = mySection.getValue("version", 1);
  }
  
}
