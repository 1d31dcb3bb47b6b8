// Stand-in for the Microsoft VM's com.ms.security.PolicyEngine: the standard JVM has no policy
// engine to assert a permission to, so the assertion grants nothing and refuses nothing.
package com.ms.security;

public class PolicyEngine
{
	public static void assertPermission (PermissionID id)
	{
	}
}
