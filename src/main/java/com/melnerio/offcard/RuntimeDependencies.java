/*
 * Fully qualified class names kept as string constants, grouped by module in nested holder
 * classes; the code here only declares them and neither loads them nor checks that the named
 * classes exist.
 */
package com.melnerio.offcard;

public abstract class RuntimeDependencies
{
    /**
     * Names in the httpota packages: session tasks, parameters, a channel decorator and a model
     * registrator.
     */
    public abstract class HttpOta
    {
        public static final String CloseHttpSessionTask = "com.melnerio.offcard.httpota.tasks.CloseHttpSessionTask";
        public static final String HttpChannelDecorator = "com.melnerio.offcard.httpota.HttpChannelDecorator";
        public static final String HttpParameters = "com.melnerio.offcard.httpota.HttpParameters";
        public static final String OpenHttpSessionTask = "com.melnerio.offcard.httpota.tasks.OpenHttpSessionTask";
        public static final String TriggerSmsParameters = "com.melnerio.offcard.httpota.sms.TriggerSmsParameters";

        public static final String HttpOtaModelRegistrator = "com.melnerio.offcard.httpota.util.HttpOtaModelRegistrator";
    }


    public abstract class Telco
    {
        public static final String OtassChannelDecorator = "com.melnerio.offcard.telco.otass.OtassChannelDecorator";
    }
}
