package com.melnerio.offcard.xtrex.coretest;

import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.LogEvent;
import com.melnerio.offcard.trex.core.logging.TRexLogRecord;
import com.melnerio.offcard.trex.net.ReconnectOnTimeoutHandler;

import java.lang.reflect.Constructor;

import org.junit.jupiter.api.Test;

class CoreLoggingHandlerTest
{
	/** A handler hands back the connect response it was given (not a byte sequence, as on a socket session). */
	@Test
	void handlerReturningItsConnectResponseUnchanged() throws Exception
	{
		Constructor<TRexLogRecord> create = Reflector.getAccessibleConstructor(TRexLogRecord.class, LogEvent.class, Object.class, String.class);
		CoreLoggingHandler handler = new CoreLoggingHandler(System.out, System.err);
		Object source = new ReconnectOnTimeoutHandler<>();
		Object response = "connected";
		TRexLogRecord invoke = create.newInstance(LogEvent.INVOKE, source, "");
		invoke.setSourceMethodName("handleConnect");
		invoke.setParameters(new Object[] { null, response });
		handler.publish(invoke);
		TRexLogRecord result = create.newInstance(LogEvent.RETURN, source, "");
		result.setSourceMethodName("handleConnect");
		result.setParameters(new Object[] { response });
		handler.publish(result);
	}
}
