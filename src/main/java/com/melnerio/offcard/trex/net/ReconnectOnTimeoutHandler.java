package com.melnerio.offcard.trex.net;

import com.melnerio.offcard.trex.core.Immutable;
import com.melnerio.offcard.trex.core.data.AbstractAutoResponseHandler;
import com.melnerio.offcard.trex.core.data.AutoResponseHandler;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.LogUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Handler to reconnect to a {@link Session} after a connection timeout.
 * 
 * @param <S> Supported session type
 * @param <C> Supported command type
 * @param <R> Supported response type
 */
@Immutable
public final class ReconnectOnTimeoutHandler<S extends Session<C, R, Object>, C extends DataUnit, R extends Response<R, ?>>
		extends AbstractAutoResponseHandler<S, C, R, Object> {

	@Override
	public Object handleException(S session, AutoResponseHandler.Action action, C originalCommand, C transformedCommand, IOException iox, RuntimeException rx) throws IOException {
		// dispatch runtime exception
		if (rx != null) {
			// Runtime exceptions are rethrown unchanged before the I/O exception is examined.
			throw rx;
		}

		// dispatch exception if not a timeout, only handle timeouts of transmit operations (not connect or reset)
		if (action != AutoResponseHandler.Action.TRANSMIT || !(iox instanceof SocketTimeoutException)) {
			throw iox;
		}

		LogUtil.logWarning("socket timeout occurred, trying again after reconnect");

		// The session is disconnected first so that connect opens a fresh socket. The original
		// command is resent, not the transformed one.
		session.disconnect();
		session.connect();
		return session.transmit(originalCommand);
	}

}
