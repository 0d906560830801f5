package com.lanlenex;

public final class R {
	
	public static final class drawable {
		public static final int icon = 2130837542;
	}

	public static final class string {
		public static final int lib_name = 2131034112;
		public static final int byteShort = 2131034113;
		public static final int kilobyteShort = 2131034114;
		public static final int megabyteShort = 2131034115;
		public static final int gigabyteShort = 2131034116;
		public static final int terabyteShort = 2131034117;
		public static final int petabyteShort = 2131034118;
	}
}
