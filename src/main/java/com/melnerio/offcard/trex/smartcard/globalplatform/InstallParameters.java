package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.InsertToken;
import com.melnerio.offcard.trex.core.data.Occurrence;
import com.melnerio.offcard.trex.core.data.OccurrenceType;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV.Type;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Contains install parameters according to GlobalPlatform Card Specification, <i>Values of &#039;C9&#039;
 * Data Field Parameters</i> which is used by LOAD, INSTALL [for load], INSTALL [for install], INSTALL [for make
 * selectable] and INSTALL [for install and make selectable] commands. Parameter tokens of interest are those that have
 * role(s) {@link InstallRole#INSTALL}, {@link InstallRole#LOAD}. The parameters are packed in at most one root-level
 * TLV with tag &#039;C9&#039;; the encoding is BER-TLV.
 */
public class InstallParameters implements ByteSequence
{
    /**
     * Holds one token with either a numerical or a byte value for the bulk constructors. Only enum
     * constants that are InsertToken<InstallParameters> are accepted.
     */
    public static final class TokenValuePair
    {
        Enum<?> token;
        long numerical;
        byte[] bytes;
        
        public <T extends Enum<?> & InsertToken<InstallParameters>> TokenValuePair(T token, long value)
        {
            // A null token is rejected here, before the annotation lookups that the bulk
            // constructors run on it.
            if (token == null) { throw new NullPointerException(); }
            this.token = token;
            this.numerical = value;
        }
        
        public <T extends Enum<?> & InsertToken<InstallParameters>> TokenValuePair(T token, Number value)
        {
            if (token == null) { throw new NullPointerException(); }
            this.token = token;
            // A null Number is stored as 0, and the pair stays numerical.
            this.numerical = value != null ? value.longValue() : 0L;
        }
        
        public <T extends Enum<?> & InsertToken<InstallParameters>> TokenValuePair(T token, byte[] value)
        {
            if (token == null) { throw new NullPointerException(); }
            this.token = token;
            // The array is copied, so later changes to the caller's array do not alter the pair.
            this.bytes = value != null ? Arrays.copyOf(value, value.length) : new byte[0];
        }
        
        public <T extends Enum<?> & InsertToken<InstallParameters>> TokenValuePair(T token, ByteSequence value)
        {
            if (token == null) { throw new NullPointerException(); }
            this.token = token;
            this.bytes = value != null ? value.toByteArray() : new byte[0];
        }
        
        public <T extends Enum<?> & InsertToken<InstallParameters>> TokenValuePair(T token, String value)
        {
            if (token == null) { throw new NullPointerException(); }
            this.token = token;
            this.bytes = value != null ? StringUtil.parseByteArray(value) : new byte[0];
        }
        
        boolean isNumerical()
        {
            // A pair is numerical exactly when no byte array was stored. Every byte-valued
            // constructor maps a null value to an empty array, so a null byte[], ByteSequence or
            // String never turns into a numerical pair.
            return bytes == null;
        }
    }
    
    /**
     * Set once by setRestriction during construction and never empty.
     */
    private Set<InstallRole> roles;
    
    /**
     * The 0x20 wrapper whose value is the byte form of these parameters. It is never null, since
     * every constructor sets it and setRootTLV rejects null.
     */
    private TLV rootTLV;
    
    /**
     * Creates empty install parameters which can be a basis for immutable objects or <code>InstallParameters</code> with
     * unusual content. The given <code>restriction</code> indicates for which of the command INSTALL, LOAD, INSTALL
     * [for load], INSTALL [for install], INSTALL [for make selectable] and INSTALL [for install and make selectable]
     * this object can be used. If this object will be LOAD data field, then <code>restriction</code> shall be
     * {@link InstallRole#LOAD} or {@link InstallRole#ANY}. If this object will be INSTALL [for load] data field, then
     * <code>restriction</code> shall be {@link InstallRole#LOAD}, {@link InstallRole#INSTALL} or {@link InstallRole#ANY}.
     * If this object will be INSTALL [for install] data field, then <code>restriction</code> shall be
     * {@link InstallRole#INSTALL} or {@link InstallRole#ANY}. If this object will be INSTALL [for make selectable] data
     * field, then <code>restriction</code> shall be {@link InstallRole#INSTALL} or {@link InstallRole#ANY}. If this
     * object will be INSTALL [for install and make selectable] data field, then <code>restriction</code> shall be
     * {@link InstallRole#INSTALL} or {@link InstallRole#ANY}. If <code>restriction</code> is <code>null</code> or
     * empty, an argument consisting of <code>ANY</code> alone is assumed.
     * 
     * @param restriction
     *            the list of roles this object is appropriate for, if <code>null</code> or empty <code>ANY</code> is
     *            assumed
     */
    public InstallParameters(InstallRole... restriction)
    {
        setRestriction(restriction);
        // Only an explicit INSTALL role adds an empty 'C9' TLV inside the 0x20 wrapper.
        // setRestriction turns any set holding ANY into {ANY}, so ANY, a null restriction or an
        // empty one leaves the wrapper value null.
        rootTLV = new TLV(0x20, roles.contains(InstallRole.INSTALL) ? new TLV(0xC9, new byte[0], Type.BER_TLV) : null, Type.BER_TLV);
    }
    
    /**
     * Creates install parameters that comprise all token-value pairs present in <code>parameters</code>. The given
     * <code>restriction</code> indicates for which of the command INSTALL, LOAD, INSTALL [for load], INSTALL [for
     * install], INSTALL [for make selectable] and INSTALL [for install and make selectable] this object can be used. If
     * this object will be LOAD data field, then <code>restriction</code> shall be {@link InstallRole#LOAD} or
     * {@link InstallRole#ANY}. If this object will be INSTALL [for load] data field, then <code>restriction</code>
     * shall be {@link InstallRole#LOAD}, {@link InstallRole#INSTALL} or {@link InstallRole#ANY}. If this object will be
     * INSTALL [for install] data field, then <code>restriction</code> shall be {@link InstallRole#INSTALL} or
     * {@link InstallRole#ANY}. If this object will be INSTALL [for make selectable] data field, then
     * <code>restriction</code> shall be {@link InstallRole#INSTALL} or {@link InstallRole#ANY}. If this object will be
     * INSTALL [for install and make selectable] data field, then <code>restriction</code> shall be
     * {@link InstallRole#INSTALL} or {@link InstallRole#ANY}. If <code>restriction</code> is <code>null</code> or
     * empty, an argument consisting of <code>ANY</code> alone is assumed.
     * 
     * @param parameters
     *            the token-value pairs that make up the new <code>InstallParameters</code>
     * @param restriction
     *            the list of roles this object is appropriate for, if <code>null</code> or empty <code>ANY</code> is
     *            assumed
     * @throws NullPointerException
     *             <code>parameters</code> contains at least one <code>null</code> element
     * @throws IllegalArgumentException
     *             <code>parameters</code> contains duplicate <code>MANY</code> tokens
     * @throws IllegalStateException
     *             <code>parameters</code> contains two or more tokens with the same two-byte identifier
     */
    public <T extends Enum<T> & InsertToken<InstallParameters>> InstallParameters(TokenValuePair[] parameters, InstallRole... restriction)
    {
        // setRestriction must run first, because set and add below call checkRestriction, which
        // reads roles.
        setRestriction(restriction);
        // The wrapper starts with a null value, so no empty 'C9' is created up front. The content
        // comes only from the set and add calls below.
        rootTLV = new TLV(0x20, (byte[])null, Type.BER_TLV);
        for (TokenValuePair pair : parameters)
        {
            // The unchecked cast holds because every TokenValuePair constructor accepts only an
            // enum constant that is also an InsertToken<InstallParameters>. A null element in
            // parameters throws NullPointerException when its token is read.
            @SuppressWarnings("unchecked")
            T token = (T)pair.token;
            
            // checkOccurrenceType already throws IllegalArgumentException for any type other than
            // ONCE or MANY, so the default branch is only a guard.
            switch (checkOccurrenceType(token, OccurrenceType.ONCE, OccurrenceType.MANY))
            {
                case ONCE:
                {
                    if (pair.isNumerical())
                    {
                        set(token, pair.numerical);
                    }
                    else
                    {
                        set(token, pair.bytes);
                    }
                    break;
                }
                
                case MANY:
                {
                    if (pair.isNumerical())
                    {
                        add(token, pair.numerical);
                    }
                    else
                    {
                        add(token, pair.bytes);
                    }
                    break;
                }
                
                default:
                {
                    throw new IllegalStateException("token " + token.name() + " has unknown occurrence type");
                }
            }
        }
    }

    /**
     * Creates install parameters that comprise all token-value pairs present in <code>parameters</code>. The given
     * <code>restriction</code> indicates for which of the command INSTALL, LOAD, INSTALL [for load], INSTALL [for
     * install], INSTALL [for make selectable] and INSTALL [for install and make selectable] this object can be used. If
     * this object will be LOAD data field, then <code>restriction</code> shall be {@link InstallRole#LOAD} or
     * {@link InstallRole#ANY}. If this object will be INSTALL [for load] data field, then <code>restriction</code>
     * shall be {@link InstallRole#LOAD}, {@link InstallRole#INSTALL} or {@link InstallRole#ANY}. If this object will be
     * INSTALL [for install] data field, then <code>restriction</code> shall be {@link InstallRole#INSTALL} or
     * {@link InstallRole#ANY}. If this object will be INSTALL [for make selectable] data field, then
     * <code>restriction</code> shall be {@link InstallRole#INSTALL} or {@link InstallRole#ANY}. If this object will be
     * INSTALL [for install and make selectable] data field, then <code>restriction</code> shall be
     * {@link InstallRole#INSTALL} or {@link InstallRole#ANY}. If <code>restriction</code> is <code>null</code> or
     * empty, an argument consisting of <code>ANY</code> alone is assumed.
     * 
     * @param parameters
     *            the token-value pairs that make up the new <code>InstallParameters</code>
     * @param restriction
     *            the list of roles this object is appropriate for, if <code>null</code> or empty <code>ANY</code> is
     *            assumed
     * @throws NullPointerException
     *             <code>parameters</code> contains at least one <code>null</code> element
     * @throws IllegalArgumentException
     *             <code>parameters</code> contains duplicate <code>MANY</code> tokens
     * @throws IllegalStateException
     *             <code>parameters</code> contains two or more tokens with the same two-byte identifier
     */
    public <T extends Enum<T> & InsertToken<InstallParameters>> InstallParameters(Collection<TokenValuePair> parameters, InstallRole... restriction)
    {
        // Same order and dispatch as the array form. setRestriction has to come before the set and
        // add calls, which check the roles.
        setRestriction(restriction);
        rootTLV = new TLV(0x20, (byte[])null, Type.BER_TLV);
        for (TokenValuePair pair : parameters)
        {
            @SuppressWarnings("unchecked")
            T token = (T)pair.token;
            
            switch (checkOccurrenceType(token, OccurrenceType.ONCE, OccurrenceType.MANY))
            {
                case ONCE:
                {
                    if (pair.isNumerical())
                    {
                        set(token, pair.numerical);
                    }
                    else
                    {
                        set(token, pair.bytes);
                    }
                    break;
                }
                
                case MANY:
                {
                    if (pair.isNumerical())
                    {
                        add(token, pair.numerical);
                    }
                    else
                    {
                        add(token, pair.bytes);
                    }
                    break;
                }
                
                default:
                {
                    throw new IllegalStateException("token " + token.name() + " has unknown occurrence type");
                }
            }
        }
    }

    /**
     * Creates <code>InstallParameters</code> from the given <code>byte</code> array <code>parameters</code> which must
     * be Tag-Length-Value data according to provided TLV encoding. The given <code>restriction</code> indicates for
     * which of the command INSTALL, LOAD, INSTALL [for load], INSTALL [for install], INSTALL [for make selectable] and
     * INSTALL [for install and make selectable] this object can be used. If this object will be LOAD data field, then
     * <code>restriction</code> shall be {@link InstallRole#LOAD} or {@link InstallRole#ANY}. If this object will be
     * INSTALL [for load] data field, then <code>restriction</code> shall be {@link InstallRole#LOAD},
     * {@link InstallRole#INSTALL} or {@link InstallRole#ANY}. If this object will be INSTALL [for install] data field,
     * then <code>restriction</code> shall be {@link InstallRole#INSTALL} or {@link InstallRole#ANY}. If this object
     * will be INSTALL [for make selectable] data field, then <code>restriction</code> shall be
     * {@link InstallRole#INSTALL} or {@link InstallRole#ANY}. If this object will be INSTALL [for install and make
     * selectable] data field, then <code>restriction</code> shall be {@link InstallRole#INSTALL} or
     * {@link InstallRole#ANY}. If <code>restriction</code> is <code>null</code> or empty, an argument consisting of
     * <code>ANY</code> alone is assumed.
     * 
     * @param parameters
     *            the Tag-Length-Value data that shall be parsed and form the basis for the new
     *            <code>InstallParameters</code>, may be <code>null</code>
     * @param restriction
     *            the list of roles this object is appropriate for, if <code>null</code> or empty <code>ANY</code> is
     *            assumed
     * @throws IllegalArgumentException
     *             <code>parameters</code> contains ill-formed Tag-Length-Value data
     */
    public InstallParameters(byte[] parameters, InstallRole... restriction)
    {
        setRestriction(restriction);
        // Unlike the constructor taking only roles, this adds no 'C9' TLV, whatever the roles are.
        rootTLV = new TLV(0x20, parameters, Type.BER_TLV);
        // A null or empty array is kept without decoding. Any other input is decoded only to
        // validate it; the decoded objects are discarded and the raw bytes stay the wrapper value.
        if ((parameters != null) && (parameters.length > 0))
        {
            try
            {
                TLV.decode(parameters, Type.BER_TLV);
            }
            catch (IllegalArgumentException iax)
            {
                // The rejected input is shown in hex, and the decoder's exception is kept as the
                // cause.
                throw new IllegalArgumentException("failed to decode " + StringUtil.toHexString(parameters, 2) + " into one or more TLV objects", iax);
            }
        }
    }
    
    /**
     * Creates <code>InstallParameters</code> from the given <code>ByteSequence</code> <code>parameters</code> which must
     * be Tag-Length-Value data according to provided TLV encoding. The given <code>restriction</code> indicates for
     * which of the command INSTALL, LOAD, INSTALL [for load], INSTALL [for install], INSTALL [for make selectable] and
     * INSTALL [for install and make selectable] this object can be used. If this object will be LOAD data field, then
     * <code>restriction</code> shall be {@link InstallRole#LOAD} or {@link InstallRole#ANY}. If this object will be
     * INSTALL [for load] data field, then <code>restriction</code> shall be {@link InstallRole#LOAD},
     * {@link InstallRole#INSTALL} or {@link InstallRole#ANY}. If this object will be INSTALL [for install] data field,
     * then <code>restriction</code> shall be {@link InstallRole#INSTALL} or {@link InstallRole#ANY}. If this object
     * will be INSTALL [for make selectable] data field, then <code>restriction</code> shall be
     * {@link InstallRole#INSTALL} or {@link InstallRole#ANY}. If this object will be INSTALL [for install and make
     * selectable] data field, then <code>restriction</code> shall be {@link InstallRole#INSTALL} or
     * {@link InstallRole#ANY}. If <code>restriction</code> is <code>null</code> or empty, an argument consisting of
     * <code>ANY</code> alone is assumed.
     * 
     * @param parameters
     *            the Tag-Length-Value data that shall be parsed and form the basis for the new
     *            <code>InstallParameters</code>, may be <code>null</code>
     * @param restriction
     *            the list of roles this object is appropriate for, if <code>null</code> or empty <code>ANY</code> is
     *            assumed
     * @throws IllegalArgumentException
     *             <code>parameters</code> contains ill-formed Tag-Length-Value data
     */
    public InstallParameters(ByteSequence parameters, InstallRole... restriction)
    {
        // A null sequence becomes a null array, which the array constructor keeps without
        // decoding.
        this(parameters != null ? parameters.toByteArray() : null, restriction);
    }
    
    /**
     * Creates <code>InstallParameters</code> from the given <code>String</code> <code>parameters</code> which must be
     * Tag-Length-Value data, in an accepted format according to {@link StringUtil#parseByteArray(String)}, in provided
     * TLV encoding. The given <code>restriction</code> indicates for which of the command INSTALL, LOAD, INSTALL [for
     * load], INSTALL [for install], INSTALL [for make selectable] and INSTALL [for install and make selectable] this
     * object can be used. If this object will be LOAD data field, then <code>restriction</code> shall be
     * {@link InstallRole#LOAD} or {@link InstallRole#ANY}. If this object will be INSTALL [for load] data field, then
     * <code>restriction</code> shall be {@link InstallRole#LOAD}, {@link InstallRole#INSTALL} or
     * {@link InstallRole#ANY}. If this object will be INSTALL [for install] data field, then <code>restriction</code>
     * shall be {@link InstallRole#INSTALL} or {@link InstallRole#ANY}. If this object will be INSTALL [for make
     * selectable] data field, then <code>restriction</code> shall be {@link InstallRole#INSTALL} or
     * {@link InstallRole#ANY}. If this object will be INSTALL [for install and make selectable] data field, then
     * <code>restriction</code> shall be {@link InstallRole#INSTALL} or {@link InstallRole#ANY}. If
     * <code>restriction</code> is <code>null</code> or empty, an argument consisting of <code>ANY</code> alone is
     * assumed.
     * 
     * @param parameters
     *            the Tag-Length-Value data that shall be parsed and form the basis for the new
     *            <code>InstallParameters</code>, may be <code>null</code>
     * @param restriction
     *            the list of roles this object is appropriate for, if <code>null</code> or empty <code>ANY</code> is
     *            assumed
     * @throws IllegalArgumentException
     *             <code>parameters</code> contains ill-formed Tag-Length-Value data or is not compliant with accepted
     *             formats according to {@link StringUtil#parseByteArray(String)}
     */
    public InstallParameters(String parameters, InstallRole... restriction)
    {
        this(StringUtil.parseByteArray(parameters), restriction);
    }
    
    public <T extends Enum<?> & InsertToken<InstallParameters>> InstallParameters set(T token, long value)
    {
        // Writing checks both the role restriction and that the token occurs ONCE. The token's
        // inserter must be an InstallParameterInserter, or the cast throws ClassCastException.
        checkRestriction(token);
        checkOccurrenceType(token, OccurrenceType.ONCE);
        @SuppressWarnings("unchecked")
        InstallParameterInserter inserter = (InstallParameterInserter)((InsertToken<InstallParameters>)token).getInserter();
        inserter.set(this, token, value);
        return this;
    }
    
    public <T extends Enum<?> & InsertToken<InstallParameters>> InstallParameters set(T token, byte[] value)
    {
        checkRestriction(token);
        checkOccurrenceType(token, OccurrenceType.ONCE);
        @SuppressWarnings("unchecked")
        InstallParameterInserter inserter = (InstallParameterInserter)((InsertToken<InstallParameters>)token).getInserter();
        inserter.set(this, token, value);
        return this;
    }
    
    /**
     * A null ByteSequence is passed on as a null array, and the inserter decides what that means.
     */
    public <T extends Enum<?> & InsertToken<InstallParameters>> InstallParameters set(T token, ByteSequence value)
    {
        return set(token, value != null ? value.toByteArray() : null);
    }
    
    public <T extends Enum<?> & InsertToken<InstallParameters>> InstallParameters set(T token, String value)
    {
        return set(token, StringUtil.parseByteArray(value));
    }
    
    /**
     * Reading checks only the occurrence type, not the role restriction, so a token outside the
     * restriction can still be queried.
     */
    public <T extends Enum<?> & InsertToken<InstallParameters>> long getAsLong(T token)
    {
        checkOccurrenceType(token, OccurrenceType.ONCE);
        @SuppressWarnings("unchecked")
        InstallParameterInserter inserter = (InstallParameterInserter)((InsertToken<InstallParameters>)token).getInserter();
        return inserter.getAsLong(this, token);
    }
    
    public <T extends Enum<?> & InsertToken<InstallParameters>> byte[] get(T token)
    {
        checkOccurrenceType(token, OccurrenceType.ONCE);
        @SuppressWarnings("unchecked")
        InstallParameterInserter inserter = (InstallParameterInserter)((InsertToken<InstallParameters>)token).getInserter();
        return inserter.get(this, token);
    }
    
    /**
     * Converts the ONCE value through a public (byte[]) constructor and falls back to a public
     * static create method named after the simple class name. For example, class Foo needs
     * Foo(byte[]) or createFoo(byte[]).
     */
    public <T extends Enum<?> & InsertToken<InstallParameters>, B extends ByteSequence> B get(T token, Class<B> type)
    {
        byte[] value = get(token);
        
        // Only public classes are accepted. This check runs after the value has already been read
        // by get at the line above.
        if (!Modifier.isPublic(type.getModifiers())) { throw new IllegalArgumentException("class " + type.getSimpleName() + " is not public"); }
        
        try
        {
            Constructor<B> constructor = type.getConstructor(new Class[]{byte[].class});
            return constructor.newInstance(new Object[]{value});
        }
        catch (InstantiationException ix)
        {
            throw new IllegalArgumentException("class " + type.getSimpleName() + " seems to be abstract", ix);
        }
        catch (IllegalAccessException iax)
        {
            throw new IllegalStateException(iax); // not possible because B and the looked-up constructor are public
        }
        catch (InvocationTargetException itx)
        {
            // The exception thrown by the constructor itself is passed on as the cause, not its
            // InvocationTargetException wrapper.
            throw new IllegalStateException("failed to create " + type.getSimpleName() + "(" + StringUtil.toHexString(value, 2) + ")", itx.getCause());
        }
        catch (NoSuchMethodException nsmx)
        {
            try
            {
                // getMethod also finds instance methods, and invoking one with a null receiver
                // throws NullPointerException. A non-static create method is therefore reported
                // below as if no factory existed. type.cast throws ClassCastException when the
                // factory returns another type.
                return type.cast(type.getMethod("create" + type.getSimpleName(), new Class[]{byte[].class}).invoke(null, new Object[]{value}));
            }
            catch (NullPointerException npx)
            {
                throw new IllegalArgumentException("class " + type.getSimpleName() +
                        " has neither public constructor " + type.getSimpleName() + "(byte[]) nor static factory method create" + type.getSimpleName() + "(byte[])", nsmx);
            }
            catch (NoSuchMethodException nsmx2)
            {
                throw new IllegalArgumentException("class " + type.getSimpleName() +
                        " has neither public constructor " + type.getSimpleName() + "(byte[]) nor static factory method create" + type.getSimpleName() + "(byte[])", nsmx2);
            }
            catch (IllegalAccessException iax) // not possible because B is public
            {
                throw new IllegalStateException(iax);
            }
            catch (InvocationTargetException itx)
            {
                throw new IllegalStateException("failed to call create" + type.getSimpleName() + "(" + StringUtil.toHexString(value, 2) + ")", itx.getCause());
            }
        }
    }
    
    /**
     * No restriction or occurrence check is made, so this works for ONCE and MANY tokens alike.
     */
    public <T extends Enum<?> & InsertToken<InstallParameters>> boolean contains(T token)
    {
        @SuppressWarnings("unchecked")
        InstallParameterInserter inserter = (InstallParameterInserter)((InsertToken<InstallParameters>)token).getInserter();
        return inserter.contains(this, token);
    }
    
    /**
     * Only tokens annotated MANY may be added; ONCE tokens go through set.
     */
    public <T extends Enum<?> & InsertToken<InstallParameters>> InstallParameters add(T token, long value)
    {
        checkRestriction(token);
        checkOccurrenceType(token, OccurrenceType.MANY);
        @SuppressWarnings("unchecked")
        InstallParameterInserter inserter = (InstallParameterInserter)((InsertToken<InstallParameters>)token).getInserter();
        inserter.add(this, token, value);
        return this;
    }
    
    public <T extends Enum<?> & InsertToken<InstallParameters>> InstallParameters add(T token, byte[] value)
    {
        checkRestriction(token);
        checkOccurrenceType(token, OccurrenceType.MANY);
        @SuppressWarnings("unchecked")
        InstallParameterInserter inserter = (InstallParameterInserter)((InsertToken<InstallParameters>)token).getInserter();
        inserter.add(this, token, value);
        return this;
    }
    
    public <T extends Enum<?> & InsertToken<InstallParameters>> InstallParameters add(T token, ByteSequence value)
    {
        return add(token, value != null ? value.toByteArray() : null);
    }
    
    public <T extends Enum<?> & InsertToken<InstallParameters>> InstallParameters add(T token, String value)
    {
        return add(token, StringUtil.parseByteArray(value));
    }
    
    public <T extends Enum<?> & InsertToken<InstallParameters>> Iterator<Long> getAllAsLong(T token)
    {
        checkOccurrenceType(token, OccurrenceType.MANY);
        @SuppressWarnings("unchecked")
        InstallParameterInserter inserter = (InstallParameterInserter)((InsertToken<InstallParameters>)token).getInserter();
        return inserter.getAllAsLong(this, token);
    }
    
    public <T extends Enum<?> & InsertToken<InstallParameters>> Iterator<byte[]> getAll(T token)
    {
        checkOccurrenceType(token, OccurrenceType.MANY);
        @SuppressWarnings("unchecked")
        InstallParameterInserter inserter = (InstallParameterInserter)((InsertToken<InstallParameters>)token).getInserter();
        return inserter.getAll(this, token);
    }
    
    /**
     * Same lookup as get(token, Class), but applied per element through an iterator over
     * getAll(token).
     */
    public <T extends Enum<?> & InsertToken<InstallParameters>, B extends ByteSequence> Iterator<B> getAll(T token, final Class<B> type)
    {
        if (!Modifier.isPublic(type.getModifiers())) { throw new IllegalArgumentException("class " + type.getSimpleName() + " is not public"); }
        
        final class ValueIterator<IT extends Enum<?> & InsertToken<InstallParameters>, BS extends ByteSequence> implements Iterator<BS>
        {
            Iterator<byte[]> values;
            
            String typeName;
            Constructor<BS> constructor;
            Method factoryMethod;
            
            /**
             * The constructor or factory is resolved once, when getAll is called, so a class with
             * neither fails there and not on the first next(). The constructor wins when both
             * exist.
             */
            ValueIterator(IT token, Class<BS> type)
            {
                // getAll(token) applies the MANY occurrence check as soon as this iterator is
                // created.
                values = getAll(token);
                typeName = type.getSimpleName();
                
                try
                {
                    constructor = type.getConstructor(new Class[]{byte[].class});
                }
                catch (NoSuchMethodException nsmx)
                {
                    try
                    {
                        factoryMethod = type.getMethod("create" + typeName, new Class[]{byte[].class});
                    }
                    catch (NoSuchMethodException nsmx2)
                    {
                        throw new IllegalArgumentException("class " + typeName +
                                " has neither public constructor " + typeName + "(byte[]) nor static factory method create" + typeName + "(byte[])", nsmx2);
                    }
                }
            }
            
            public boolean hasNext()
            {
                return values.hasNext();
            }
            
            @SuppressWarnings("unchecked")
            public BS next()
            {
                byte[] value = values.next();

                try
                {
                    // After erasure the cast only checks ByteSequence. A factory returning another
                    // ByteSequence subtype passes here and fails where the caller uses the element
                    // as its requested type.
                    return (constructor != null) ?
                            constructor.newInstance(new Object[]{value}) :
                            (BS)factoryMethod.invoke(null, new Object[]{value});
                }
                catch (NullPointerException npx)
                {
                    // A create method found when the iterator was built may not be static. It
                    // fails only here, because invoking it with a null receiver throws
                    // NullPointerException.
                    throw new IllegalArgumentException("class " + typeName +
                            " has neither public constructor " + typeName + "(byte[]) nor static factory method create" + typeName + "(byte[])", npx);
                }
                catch (InstantiationException ix)
                {
                    throw new IllegalArgumentException("class " + typeName + " seems to be abstract", ix);
                }
                catch (IllegalAccessException iax) // not possible
                {
                    throw new IllegalStateException(iax);
                }
                catch (InvocationTargetException itx)
                {
                    throw new IllegalStateException("failed to " + (constructor != null ? "create " : "call create") + typeName + "(" + StringUtil.toHexString(value, 2) + ")", itx.getCause());
                }
            }
            
            /**
             * Removal is passed to the underlying iterator, so whether it is supported depends on
             * that iterator.
             */
            public void remove()
            {
                values.remove();
            }
        }

        return new ValueIterator<T, B>(token, type);
    }
    
    /**
     * Unlike set and add, removal checks neither the restriction nor the occurrence type.
     */
    public <T extends Enum<?> & InsertToken<InstallParameters>> InstallParameters remove(T token)
    {
        @SuppressWarnings("unchecked")
        InstallParameterInserter inserter = (InstallParameterInserter)((InsertToken<InstallParameters>)token).getInserter();
        inserter.remove(this, token);
        return this;
    }
    
    public TLV getRootTLV()
    {
        return rootTLV;
    }
    
    /**
     * Replaces the whole tree. The new root's tag and content are not checked.
     */
    public void setRootTLV(TLV root)
    {
        if (root == null) { throw new NullPointerException(); }
        
        rootTLV = root;
    }
    
    /**
     * Returns the value of the 0x20 wrapper, that is, the parameter TLVs without the wrapper's own
     * tag and length.
     */
    public byte[] toByteArray()
    {
        return rootTLV.getValue();
    }
    
    public int getLength()
    {
        return rootTLV.getValueLength();
    }
    
    public String toString()
    {
        return "InstallParameters" + StringUtil.toHexString(rootTLV.getValue(), 2);
    }
    
    /**
     * roles is assigned only here. A second call throws IllegalStateException, so an object's
     * restriction never changes after construction.
     */
    private void setRestriction(InstallRole... restriction)
    {
        if (roles != null)
        {
            throw new IllegalStateException("already restricted to " + LogUtil.toString(roles));
        }
        
        if ((restriction == null) || (restriction.length == 0))
        {
            roles = EnumSet.of(InstallRole.ANY);
        }
        else
        {
            // EnumSet.copyOf drops duplicate roles and throws NullPointerException on a null
            // element in restriction.
            roles = EnumSet.copyOf(Arrays.asList(restriction));
            
            // ANY absorbs the other roles; for example, LOAD plus ANY becomes {ANY}. roles is
            // therefore either {ANY} alone or a set without ANY.
            if (roles.contains(InstallRole.ANY))
            {
                roles = EnumSet.of(InstallRole.ANY);
            }
        }
    }
    
    private <T extends Enum<?> & InsertToken<InstallParameters>> void checkRestriction(T token)
    {
        // A restriction of {ANY} admits every token without reading its annotation, so a token
        // lacking @AppropriateFor fails only under a narrower restriction.
        if (roles.contains(InstallRole.ANY))
        {
            return;
        }
        
        boolean allowed = false;
        
        AppropriateFor appropriate;
        try
        {
            // getDeclaringClass is used because a constant with its own body has an anonymous
            // subclass as its class. Every enum constant is a public field of its declaring enum
            // under its own name, so the field lookup finds it. getAnnotation sees @AppropriateFor
            // only if that annotation is retained at runtime.
            appropriate = token.getDeclaringClass().getField(token.name()).getAnnotation(AppropriateFor.class);
        }
        catch (NoSuchFieldException nsfx)
        {
            throw new IllegalStateException(nsfx); // Not possible
        }
        
        if (appropriate == null)
        {
            throw new IllegalArgumentException("token " + token.name() + " is not annotated with @AppropriateFor");
        }
        
        // A token is allowed when at least one of its annotated roles is in the restriction. For
        // example, a token marked LOAD and INSTALL passes under a restriction of INSTALL alone.
        for (InstallRole role : appropriate.value())
        {
            allowed |= roles.contains(role);
        }
        
        if (!allowed)
        {
            throw new IllegalArgumentException("token " + token.name() + " is appropriate for " + LogUtil.toString(appropriate.value()) + " which is/are not among " + LogUtil.toString(roles));
        }
    }
    
    private <T extends Enum<?> & InsertToken<InstallParameters>> OccurrenceType checkOccurrenceType(T token, OccurrenceType... occurrenceType)
    {
        Occurrence occurrence;
        try
        {
            occurrence = token.getDeclaringClass().getField(token.name()).getAnnotation(Occurrence.class);
        }
        catch (NoSuchFieldException nsfx)
        {
            throw new IllegalStateException(nsfx); // not possible
        }
        if (occurrence == null)
        {
            throw new IllegalArgumentException("token " + token.name() + " is not annotated with @Occurrence");
        }
        
        OccurrenceType actual = occurrence.value();
        // A null occurrenceType array skips the check, and the annotated type is returned either
        // way so callers can dispatch on it.
        if (occurrenceType != null)
        {
            boolean found = false;
            for (OccurrenceType current : occurrenceType)
            {
                // A null entry never matches, so a list holding only null rejects every token.
                found |= (actual == current && current != null);
            }
            if (!found)
            {
                throw new IllegalArgumentException("token " + token.name() + " has occurrence type " + actual + " which is not among " + LogUtil.toString(occurrenceType));
            }
        }
        
        return actual;
    }
}
