package com.melnerio.offcard.xtrex.smartcard.jc3;

import com.melnerio.offcard.trex.core.CommandSet;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.net.http.HTTPClientSession;
import com.melnerio.offcard.trex.net.http.HTTPRequest;
import com.melnerio.offcard.trex.net.http.HTTPResponse;
import com.melnerio.offcard.trex.net.http.HeaderFieldName;
import com.melnerio.offcard.trex.net.http.Method;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.IOException;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;

/**
 * PAM version of the Global Platform network management command set
 */
public class GPNetworkPAMCommandSet extends CommandSet implements Configurable {
    /**
     * Default issuer ID used.
     * @see #configure(ConfigSection, Configuration)
     */
    private static final String DEFAULT_ISSUER_ID =  "/gp_cardmanager";

    /**
     * content type global plattform network format(gpnf)
     */
    private static String CONTENT_TYPE_GPNF = "application/vnd.globalplatform.card-content-mgt;version=2.0";

    /**
     * issuer id used
     */
    private String issuerId;

    /**
     * version of network management command set.
     */
    private String version;

    /**
     * configuration of GP command set instance
     */
    private ConfigSection commandSetConfiguration;

    /**
     * Creates data request Manager for application management with JC3 modules
     * @return data manager
     */
    public JC3ApplicationManager createApplicationManager() {
        return createDataManager(JC3ApplicationManager.class);
    }

    /**
     * Sends LOAD command to card.
     * @param session client session
     * @param loadParameters load parameter TLV in BER-TLV format
     * @return HTTP response
     * @throws IOException for IO errors
     */
    public HTTPResponse load(HTTPClientSession session, TLV loadParameters) throws IOException {
        // LOAD and DELETE produce the same envelope and target. The card tells them apart only by
        // the content of the TLV passed in.
        return sendGpRequest(session, loadParameters);
    }

    /**
     * Sends DELETE command to card
     * @param session client session
     * @param deleteParameter delete parameter TLV in BER-TLV format
     * @return HTTP response
     * @throws IOException for IO errors
     */
    public HTTPResponse delete(HTTPClientSession session, TLV deleteParameter) throws IOException {
        return sendGpRequest(session, deleteParameter);
    }

    /**
     * Builds the request body as tag 0x61 holding tag 0x80 with the configured version, then tag
     * 0xA1 wrapping the caller's TLV. The version must come first. configure() must have run,
     * because version and issuerId are set only there.
     */
    private HTTPResponse sendGpRequest(HTTPClientSession session, TLV parameter) throws IOException {
        TLV version = new TLV(0x80, this.version, TLV.Type.BER_TLV);
        parameter = new TLV(0xA1, parameter, TLV.Type.BER_TLV);
        TLV gpRequest = new TLV(0x61, version, TLV.Type.BER_TLV).add(parameter);
        return sendHttpRequest(session, gpRequest.toByteArray());
    }

    private HTTPResponse sendHttpRequest(HTTPClientSession session, byte[] data) throws IOException {
        /* connect to web server */
        if (!session.isConnected()) {
            session.connect();
        }
        // Logs the whole encoded body as hex before it is sent.
        LogUtil.logInfo("--> " + StringUtil.toHexString(data, 2));

        // The issuer ID is used as the POST target path, for example "/gp_cardmanager" by default.
        // The Host header comes from the session.
        String url = issuerId;
        HTTPRequest request = new HTTPRequest(Method.POST, url);
        request.addHeader(new BasicHeader(HeaderFieldName.HOST.toString(), session.getHostName()));
        request.addHeader(new BasicHeader("X-Admin-Protocol", "globalplatform-remote-admin/2.0"));
        request.addHeader(new BasicHeader(HeaderFieldName.CONTENT_TYPE.toString(), CONTENT_TYPE_GPNF));
        // Content-Length is set from the exact body size, so a 12-byte body sends "12".
        request.addHeader(new BasicHeader(HeaderFieldName.CONTENT_LENGTH.toString(), Long.toString(data.length)));
        ByteArrayEntity entity = new ByteArrayEntity(data);
        request.setEntity(entity);

        // send request and return response
        return session.transmit(request);
    }

    /**
     * Configuration routine.
     * <table summary="">
     * <tr>
     * <th>configuration section through fully qualified class name (or sub portion of it starting at package name level)
     * </th>
     * <th>property name</th>
     * <th>description</th>
     * <th>default</th>
     * </tr>
     * <tr>
     * <td>{@link GPNetworkPAMCommandSet}</td>
     * <td>IssuerId</td>
     * <td>The ID of the issuer</td>
     * <td>{@value GPNetworkPAMCommandSet#DEFAULT_ISSUER_ID}, optional</td>
     * </tr>
     * <tr>
     * <td>{@link GPNetworkPAMCommandSet}</td>
     * <td>version</td>
     * <td>The version of the network management command set</td>
     * <td>1</td>
     * </tr>
     * </table>
     * @param mySection section passed in; replaced by the command set's own section
     * @param allConfig complete configuration
     */
    @Override
    @NotLogged
    public void configure(ConfigSection mySection, Configuration allConfig) {
        // The section passed in is ignored. The section is always looked up by the fixed path
        // "CommandSet/GPNetworkPAMCommandSet" and also kept in commandSetConfiguration.
        commandSetConfiguration = mySection =
                allConfig.getSection(CommandSet.class.getSimpleName() + "/" + GPNetworkPAMCommandSet.class.getSimpleName());
        this.issuerId = mySection.getValue("IssuerId", DEFAULT_ISSUER_ID);
        // This string becomes the value of the 0x80 TLV in every request.
        this.version = mySection.getValue("version", "1");
    }
}
