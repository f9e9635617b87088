package com.melnerio.offcard.terminal;

/**
 * Exceptions when data transfer to the card fails because of a reason returned
 * from the card.
 * <p> 要将数据传输到卡失败时的异常，原因是从卡返回。 
 */
public class CardException extends TerminalException
{
	private static final long serialVersionUID = 1589760387519952129L;
	
	/**
	 * -1 marks an unset status word. Only the constructors that take a status set it, so callers
	 * can test for 0..0xFFFF.
	 */
	private int _status = -1;
    public CardException()
    {
        super();
        _status = -1;
    }

	public CardException(int status)
	{
		super();
		_status = status;
	}
	
	public CardException(String message)
	{
        super(message);
        _status = -1;
	}
	
	public CardException(
			String message, 
			int status)
	{        
        super(message);
        _status = status;
	}
	
	public CardException(
            String message, 
            Throwable cause)
	{
		super(message, cause);
	}

    public CardException(Exception cause)
    {
        // With a null cause, the message is an empty string rather than null.
        super((cause == null) ? "" : cause.toString(), cause);
    }
	
	/**
	 * Get the status word.
	 * <p> 获取状态字。 
	 * @return a status not in the range 0..0xFFFF when not set.
	 */
    public int getStatusWord()
    {
    	return _status;
    }
}
