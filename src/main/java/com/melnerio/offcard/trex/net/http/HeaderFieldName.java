/*
 * Names the HTTP/1.1 header fields and sorts each into one of four groups: general, request,
 * response or entity. Every constant carries its exact wire spelling, returned by toString, and
 * overrides one of the four is-methods to return true while the other three keep the false
 * default. valueOfIgnoreCase maps a header name read from a message back to its constant, and any
 * name not listed maps to EXTENSION_HEADER_FIELD_NAME.
 */
package com.melnerio.offcard.trex.net.http;

/**
 * Because toString is overridden, name() and toString() differ: name() gives CONTENT_TYPE,
 * toString() gives Content-Type, and Enum.valueOf accepts only the former.
 */
public enum HeaderFieldName {

    // General headers
    CACHE_CONTROL("Cache-Control")     {
        // A constant with a body becomes its own anonymous subclass, so getClass() on it is not
        // HeaderFieldName; use getDeclaringClass() when the enum type is needed. Overriding
        // isGeneral here is what places this constant in the general group.
        @Override
        public boolean isGeneral() {
            return true;
        }
    },
    CONNECTION("Connection") {
        @Override
        public boolean isGeneral() {
            return true;
        }
    },
    DATE("Date")   {
        @Override
        public boolean isGeneral() {
            return true;
        }
    },
    PRAGMA("Pragma")       {
        @Override
        public boolean isGeneral() {
            return true;
        }
    },
    TRAILER("Trailer")    {
        @Override
        public boolean isGeneral() {
            return true;
        }
    },
    TRANSFER_ENCODING("Transfer-Encoding")   {
        @Override
        public boolean isGeneral() {
            return true;
        }
    },
    UPGRADE("Upgrade")   {
        @Override
        public boolean isGeneral() {
            return true;
        }
    },
    VIA("Via")  {
        @Override
        public boolean isGeneral() {
            return true;
        }
    },
    WARNING("Warning") {
        @Override
        public boolean isGeneral() {
            return true;
        }
    },

    // Request headers
    ACCEPT("Accept") {
        // Request fields answer true only to isRequest; a new request header needs this same
        // one-method body, or it reports false for all four groups.
        @Override
        public boolean isRequest() {
            return true;
        }
    },
    ACCEPT_CHARSET("Accept-Charset") {
        @Override
        public boolean isRequest() {
            return true;
        }
    },
    ACCEPT_ENCODING("Accept-Encoding") {
        @Override
        public boolean isRequest() {
            return true;
        }
    },
    ACCEPT_LANGUAGE("Accept-Language") {
        @Override
        public boolean isRequest() {
            return true;
        }
    },
    AUTHORIZATION("Authorization")     {
        @Override
        public boolean isRequest() {
            return true;
        }
    },
    EXPECT("Expect")         {
        @Override
        public boolean isRequest() {
            return true;
        }
    },
    FROM("From")        {
        @Override
        public boolean isRequest() {
            return true;
        }
    },
    HOST("Host")   {
        @Override
        public boolean isRequest() {
            return true;
        }
    },
    IF_MATCH("If-Match")   {
        @Override
        public boolean isRequest() {
            return true;
        }
    },
    IF_MODIFIED_SINCE("If-Modified-Since")   {
        @Override
        public boolean isRequest() {
            return true;
        }
    },
    IF_NONE_MATCH("If-None-Match")     {
        @Override
        public boolean isRequest() {
            return true;
        }
    },
    IF_RANGE("If-Range")         {
        @Override
        public boolean isRequest() {
            return true;
        }
    },
    IF_UNMODIFIED_SINCE("If-Unmodified-Since")     {
        @Override
        public boolean isRequest() {
            return true;
        }
    },
    MAX_FORWARDS("Max-Forwards") {
        @Override
        public boolean isRequest() {
            return true;
        }
    },
    PROXY_AUTHORIZATION("Proxy-Authorization")     {
        @Override
        public boolean isRequest() {
            return true;
        }
    },
    RANGE("Range")       {
        @Override
        public boolean isRequest() {
            return true;
        }
    },
    REFERER("Referer")    {
        @Override
        public boolean isRequest() {
            return true;
        }
    },
    TE("TE")    {
        // The wire spelling is kept as written, so TE stays upper-case, while valueOfIgnoreCase
        // ignores case when looking it up.
        @Override
        public boolean isRequest() {
            return true;
        }
    },
    USER_AGENT("User-Agent")    {
        @Override
        public boolean isRequest() {
            return true;
        }
    },

//    Response headers
//    Accept-Ranges     = "Accept-Ranges" ":" acceptable-ranges
//    Age               = "Age" ":" age-value
//    ETag              = "ETag" ":" entity-tag
//    Location          = "Location" ":" absoluteURI
//    Proxy-Authenticate = "Proxy-Authenticate" ":" 1#challenge
//    Retry-After       = "Retry-After" ":" ( HTTP-date | delta-seconds )
//    Server            = "Server" ":" 1*( product | comment )
//    Vary              = "Vary" ":" ( "*" | 1#field-name )
//    WWW-Authenticate  = "WWW-Authenticate" ":" 1#challenge

    ACCEPT_RANGES("Accept-Ranges")     {
        // Response fields override isResponse only, matching the response header grammar listed
        // above.
        @Override
        public boolean isResponse() {
            return true;
        }
    },
    AGE("Age")             {
        @Override
        public boolean isResponse() {
            return true;
        }
    },
    ETAG("ETag")            {
        @Override
        public boolean isResponse() {
            return true;
        }
    },
    LOCATION("Location")        {
        @Override
        public boolean isResponse() {
            return true;
        }
    },
    PROXY_AUTHENTICATE("Proxy-Authenticate")   {
        @Override
        public boolean isResponse() {
            return true;
        }
    },
    RETRY_AFTER("Retry-After")     {
        @Override
        public boolean isResponse() {
            return true;
        }
    },
    SERVER("Server")        {
        @Override
        public boolean isResponse() {
            return true;
        }
    },
    VARY("Vary")  {
        @Override
        public boolean isResponse() {
            return true;
        }
    },
    WWW_AUTHENTICATE("WWW-Authenticate") {
        @Override
        public boolean isResponse() {
            return true;
        }
    },

//    Entity headers
//    Allow               = "Allow" ":" #Method
//    Content-Encoding    = "Content-Encoding" ":" content-coding
//    Content-Language    = "Content-Language" ":" 1#language-tag
//    Content-Length      = "Content-Length" ":" 1*DIGIT
//    Content-Location    = "Content-Location" ":"( absoluteURI | partialURI )
//    Content-MD5         = "Content-MD5" ":" md5-digest
//    Content-Range       = "Content-Range" ":" content-range-spec
//    Content-Type        = "Content-Type" ":" media-type
//    Expires             = "Expires" ":" HTTP-date
//    Last-Modified       = "Last-Modified" ":" HTTP-date
//    extension-header  = field-name ":" [ field-value ]

    ALLOW("Allow") {
        // Entity fields override isEntity only.
        @Override
        public boolean isEntity() {
            return true;
        }
    },
    CONTENT_ENCODING("Content-Encoding")     {
        @Override
        public boolean isEntity() {
            return true;
        }
    },
    CONTENT_LANGUAGE("Content-Language") {
        @Override
        public boolean isEntity() {
            return true;
        }
    },
    CONTENT_LENGTH("Content-Length")         {
        @Override
        public boolean isEntity() {
            return true;
        }
    },
    CONTENT_LOCATION("Content-Location")     {
        @Override
        public boolean isEntity() {
            return true;
        }
    },
    CONTENT_MD5("Content-MD5") {
        @Override
        public boolean isEntity() {
            return true;
        }
    },
    CONTENT_RANGE("Content-Range")     {
        @Override
        public boolean isEntity() {
            return true;
        }
    },
    CONTENT_TYPE("Content-Type")       {
        @Override
        public boolean isEntity() {
            return true;
        }
    },
    EXPIRES("Expires")           {
        @Override
        public boolean isEntity() {
            return true;
        }
    },
    LAST_MODIFIED("Last-Modified")     {
        @Override
        public boolean isEntity() {
            return true;
        }
    },

    /**
     * Fallback for names not in this enum; it also answers isEntity, so every unrecognised name
     * returned by valueOfIgnoreCase counts as an entity header. Its text is not a real field name,
     * so a lookup matches it only for that exact string.
     */
    EXTENSION_HEADER_FIELD_NAME("<extension-header-field-name>")  {
        @Override
        public boolean isEntity() {
            return true;
        }
    }

    /**
     * The semicolon ends the constant list before the shared field, constructor and methods.
     */
    ;

    /**
     * Set once per constant by the constructor and used both by toString and by the
     * case-insensitive lookup.
     */
    private String exactName;

    HeaderFieldName(String name) {
        exactName = name;
    }


    /**
     * Returns the wire spelling so a constant can be used where a header name string is expected,
     * as HTTPResponse.checkHeader does.
     */
    @Override
    public String toString() {
        return exactName;
    }

    /**
     * Defaults for the four groups; each constant overrides just one of them, so for any constant
     * exactly one returns true.
     */
    public boolean isGeneral() {
        return false;
    }

    public boolean isRequest() {
        return false;
    }

    public boolean isResponse() {
        return false;
    }

    public boolean isEntity() {
        return false;
    }


    /**
     * Walks values() in declaration order and stops at the first case-insensitive match, e.g.
     * content-type gives CONTENT_TYPE and X-Custom gives EXTENSION_HEADER_FIELD_NAME. A null name
     * matches nothing, because equalsIgnoreCase returns false for null, so it also yields the
     * fallback. values() builds a new array on each call and the search is linear in the number of
     * constants.
     */
    public static HeaderFieldName valueOfIgnoreCase(String name) {
        // Starting from the fallback means the no-match case needs no extra branch after the loop.
        HeaderFieldName result = EXTENSION_HEADER_FIELD_NAME;

        for (HeaderFieldName headerFieldName : values()) {
            if (headerFieldName.exactName.equalsIgnoreCase(name)) {
                result = headerFieldName;
                break;
            }
        }
        return result;
    }

}
