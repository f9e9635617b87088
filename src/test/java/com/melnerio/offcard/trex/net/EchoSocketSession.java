package com.melnerio.offcard.trex.net;

import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.data.Timing;

import java.io.IOException;

/** A socket session as a test writer makes one: each command is answered by as many bytes. */
public class EchoSocketSession extends SocketSession<ByteCommand, ByteResponse>
{
    public EchoSocketSession(String host, int port) throws IOException
    {
        super(host, port);
    }

    @Override
    protected ByteResponse transmitRaw(ByteCommand command) throws IOException
    {
        Timing timing = new Timing();
        timing.start();
        out.write(command.toByteArray());
        out.flush();
        byte[] answer = new byte[command.getLength()];
        int read = 0;
        while (read < answer.length)
        {
            int n = in.read(answer, read, answer.length - read);
            if (n < 0)
            {
                throw new IOException("connection closed");
            }
            read += n;
        }
        timing.stop();
        return new ByteResponse(timing, answer);
    }
}
