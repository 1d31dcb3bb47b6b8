// Stand-in for the Microsoft VM's com.ms.security.PermissionID: only the member RT uses.
package com.ms.security;

public class PermissionID
{
	public static final PermissionID SYSTEM = new PermissionID ();
}
