package org.torvitra.a3270;

public final class R {
	private R() {
	}

	public static final class drawable {
		public static int ic_notification = 2130968582;

		private drawable() {
		}
	}
}
