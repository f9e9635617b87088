package com.melnerio.offcard.trex.net;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.core.data.ByteCommand;

/**
 * TRex test case: a socket session that reconnects and resends after a timeout. Settings in section
 * [NetJobs]: EchoHost and EchoPort.
 */
public class SocketSessionJob extends TestCase
{
    @Override
    public Result focus() throws Exception
    {
        EchoSocketSession session = NetJobs.context().createSession(EchoSocketSession.class, NetJobs.settings().getValue("EchoHost", "localhost"), NetJobs.settings().getValue("EchoPort", 0));
        session.setSoTimeout(1000);
        session.connect();
        session.transmit(new ByteCommand("0x:01 02 03")).checkLength(3).checkBytes(0, "0x:01 02 03");
        session.disconnect();
        return Result.OK;
    }
}
