package com.melnerio.offcard.trex.smartcard.ifdsim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

/** Overload choice of IFDSIMInvoker on a plain class. */
class IfdsimInvokerTest
{
	public static class Target
	{
		public Target() {}
		public Target(int i) {}
		public String f() { return "()"; }
		public String f(int i) { return "int"; }
		public String g(String s) { return "String"; }
		public Integer g(Integer i) { return 0; }
		public String h(boolean b) { return "boolean"; }
		public String h(int i) { return "int"; }
	}

	@Test
	void createWithoutArgumentArrayTakesTheConstructorWithoutParameters()
	{
		assertNotNull(IFDSIMInvoker.create(Target.class, (Object[]) null));
	}

	@Test
	void invokeWithoutArgumentArrayTakesTheMethodWithoutParameters()
	{
		assertEquals("()", IFDSIMInvoker.invoke(new Target(), String.class, "f", (Object[]) null));
	}

	@Test
	void nullArgumentOverloadIsChosenByReturnType()
	{
		assertEquals("String", IFDSIMInvoker.invoke(new Target(), String.class, "g", (Object) null));
	}

	@Test
	void booleanArgumentTakesThePrimitiveBooleanOverload()
	{
		assertEquals("boolean", IFDSIMInvoker.invoke(new Target(), String.class, "h", true));
	}
}
