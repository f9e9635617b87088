package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.TransportProtocolId;

/**
 * Channel configuration.
 * Used to construct a {@link ICardChannel} via {@link ICardChannelFactory}.
 */
public interface IChannelConfig
{

    /**
     * Access mode.
     */
    public abstract static class AccessMode
    {
		/**
		 * Access modes are plain strings, so compare them with equals rather than ==.
		 */
		public static final String Shared = "Shared";
		public static final String Exclusive = "Exclusive";
    }

    /**
     * Identifier.
     */
    public abstract static class Id
    {
		//
		// static member
		//
		public static final int Direct = 0;
		/**
		 * Each IccN constant has the value N. Direct is 0 and sits outside the Icc range.
		 */
		public static final int Icc1 = 1;
		public static final int Icc2 = 2;
		public static final int Icc3 = 3;
		public static final int Icc4 = 4;
		public static final int Icc5 = 5;
		public static final int Icc6 = 6;
		public static final int Icc7 = 7;
		public static final int Icc8 = 8;
		public static final int Icc9 = 9;
		public static final int Icc10 = 10;
		public static final int Icc11 = 11;
		public static final int Icc12 = 12;
		public static final int Icc13 = 13;
		/**
		 * Icc14 is the highest identifier defined here, so Icc values run from 1 to 14.
		 */
		public static final int Icc14 = 14;
    }

    /**
     * Parameter.
     */
    public abstract static class Parameter
    {
        /**
         * Key for getParameter, setParameter and hasParameter. Parameter names are case sensitive,
         * so the spelling must match exactly.
         */
        public static final String Type = "Type";
    }

    /**
     * Quantity.
     */
    public abstract static class Quantity
    {
		/**
		 * getQuantity returns this value when there is no quantity constraint, so count-based code
		 * must treat -1 as unlimited rather than as a number.
		 */
		public static final int Unknown = -1;
    }

    /**
     * Tests for equality.
     *
     * @param otherChannelConfig channel configuration.
     *
     * @return true if wanted equality, otherwise false.
     */
    public abstract boolean equalsConfig(IChannelConfig otherChannelConfig);

    /**
     * Get access mode.
     *
     * @return access mode.
     */
    public abstract String getAccessMode();

    /**
     * Gets the creator.
     *
     * @return creator information.
     */
    public abstract String getCreator();

    /**
     * Gets the channel identifier.
     *
     * @return channel identifier.
     */
    public abstract int getId();

    /**
     * Get name.
     *
     * @return name.
     */
    public abstract String getName();

    /**
     * Get open timeout.
     *
     * @return open timeout in milliseconds. If 0, there is no open timeout.
     *         If -1, a channel open request fails immediately when the
     *         channel is not available.
     */
    public abstract int getOpenTimeout();

    /**
     * Gets a parameter. Parameter names are case sensitive.
     *
     * @param name Parameter name.
     *
     * @return Parameter value, or null if a Parameter
     *         with the specified name does not exist.
     *
     * @see Parameter
     */
    public abstract String getParameter(String name);

    /**
     * Gets the preferred transport protocols.
     *
     * @return the preferred transport protocols; null means there is no preference.
     */
    public abstract TransportProtocolId[] getPreferredProtocols();

    /**
     * Gets quantity.
     *
     * @return Quantity, or -1 if there is no constraint.
     */
    public abstract int getQuantity();

    /**
     * Checks if a Parameter is set.
     *
     * @param name Parameter name.
     *
     * @return true if the Parameter is set, false otherwise.
     */
    public abstract boolean hasParameter(String name);

    /**
     * Indicates, whether the ChannelConfig is modifiable or not.
     */
    public abstract boolean isModifiable();

    /**
     * Get modifiable clone.
     */
    public abstract ChannelConfig modifiableClone();

    /**
     * Set Access mode.
     *
     * @param accessMode access mode.
     */
    public abstract void setAccessMode(String accessMode);

    /**
     * Sets the creator.
     *
     * @param factoryName factory name.
     */
    public abstract void setCreator(String factoryName);

    /**
     * Sets channel identifier.
     */
    public abstract void setId(int id);

    /**
     * Set name.
     *
     * @param name name.
     */
    public abstract void setName(String name);

    /**
     * Set open timeout.
     *
     * @param timeout open timeout.
     */
    public abstract void setOpenTimeout(int timeout);

    /**
     * Sets a parameter. Parameter names are case sensitive.
     *
     * @param name .
     * @param value .
     *
     * @see Parameter
     */
    public abstract void setParameter(String name, String value);

    /**
     * Sets the preferred transport protocol.
     *
     * @param preferredTransportProtocol the preferred transport protocol.
     */
    public abstract void setPreferredProtocol(TransportProtocolId preferredTransportProtocol);

    /**
     * Sets the preferred transport protocol's.
     *
     * @param preferredProtocolIds the priority ordered list of
     * preferred transport protocol.
     */
    public abstract void setPreferredProtocols(TransportProtocolId[] preferredProtocolIds);

    /**
     * Sets quantity.
     *
     * @param quantity the quantity.
     */
    public abstract void setQuantity(int quantity);

    /**
     * Get unmodifiable clone.
     */
    public abstract IChannelConfig unmodifiable();
}
