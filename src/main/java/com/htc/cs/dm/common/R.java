package com.htc.cs.dm.common;

public final class R
{
	public static final class drawable
	{
		public static final int ic_launcher = 0x7f020000;
	}

	public static final class string
	{
		public static final int library_name = 0x7f040000;
		public static final int dm_test_permission_label = 0x7f040001;
		public static final int dm_provisioning_provider_permission_label = 0x7f040002;
	}	
	
}
